/*
 * Defines what a provider helper must offer to present its data as an XMLA-style hierarchy. Six
 * catalogue queries (dimensions, hierarchies, levels, search, measures, sets) each take a
 * data-layer context and a request. Each reports through a success or error block and returns a
 * TaskHandle for the started work. Alongside them are synchronous checks on which filter,
 * column-selection and distinct operations a data source item allows. Lookups for fields, keys,
 * aggregation info and the entity name, plus loadData, let a provider fetch rows through a base
 * loader.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaSetListSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;

import java.util.ArrayList;

/**
 Helper used by providers for simulating the hierarchical nature of XMLA data.    
 */
public interface ISimpleXmlaHierarchyHelper
{
    /**
     * Unlike the other queries, dimensions take the base request type rather than a dedicated
     * subclass.
     */
    TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, DataLayerXmlaDimensionListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, DataLayerXmlaHierarchyListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, DataLayerXmlaLevelListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    /**
     * Search results come back through a generic object block, not a typed list block like the
     * other queries.
     */
    TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, DataLayerObjectSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, DataLayerXmlaMeasureListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    /**
     * The parameter named set is the sets request, not a set.
     */
    TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest set, DataLayerXmlaSetListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    /**
     * These predicates return directly, with no callbacks or TaskHandle.
     */
    boolean isFilterSupported(BaseDataSource dataSource, BaseDataSourceItem entity, Field field, Filter filter);
    boolean isColumnSelectionSupported(BaseDataSource dataSource, BaseDataSourceItem field);

    /**
     * extraField is passed alongside the item when asking whether distinct is allowed.
     */
    boolean isDistinctSupported(BaseDataSource dataSource, BaseDataSourceItem field, Field extraField);
    boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource dataSource, BaseDataSourceItem widgetDataSourceItem);
    boolean ownsField(String fieldName);
    public String getEntityName();
    /**
     * Besides the request, the caller supplies an IDataLoader, and the result arrives through the
     * success or error block.
     */
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader baseLoader, DataLayerSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
    Field idField();
    /**
     * Looks up a field by the name of another entity, given as a string.
     */
    public Field foreignKeyFieldForEntity(String entityName);
    /**
     * Aggregation info is looked up by field name, the same key that ownsField checks.
     */
    FieldAggregationInfo getFieldAggregationInfo(String fieldName);
    /**
     * Takes the whole list of requested fields and returns a single Field.
     */
    Field requiresId(ArrayList<Field> fields);
}
