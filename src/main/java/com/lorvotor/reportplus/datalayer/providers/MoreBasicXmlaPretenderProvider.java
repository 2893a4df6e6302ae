/*
 * Gives default answers for many of the XMLA data-service and metadata calls and leaves five
 * methods abstract for a subclass: the tabular data spec conversion, dimensions, hierarchies,
 * element search and measures. Each concrete method runs its callback synchronously before it
 * returns a fresh TaskHandle. Metadata lookups succeed with empty lists or
 * XmlaCubeInfo.dummyCubeInfo, and initialization and cache clearing succeed without doing any
 * work. Data requests, distinct values and element paths fail with a "Not implemented" error. The
 * metadata provider passed to the constructor is kept and returned unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.Action__1;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGlobalFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerQuickFilterSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerWidgetSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionElementListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureGroupListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaSetListSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IXmlaDataService;
import com.lorvotor.reportplus.datalayer.IXmlaDataServicePretender;
import com.lorvotor.reportplus.datalayer.IXmlaDimensionsAndMeasures;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaDataServiceGlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorElementPathRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;

import java.util.ArrayList;

public abstract class MoreBasicXmlaPretenderProvider extends BaseDataProvider implements IXmlaDataServicePretender, IXmlaDataService {
	/**
	 * Set once in the constructor; this class reads it only to return it from getMetadataProvider.
	 */
	private IMetadataProvider metadataProvider;

	@Override
	public IMetadataProvider getMetadataProvider() {
		return this.metadataProvider;
	}

	public MoreBasicXmlaPretenderProvider(String providerId, IMetadataProvider metadataProvider) {
		super(providerId);
		this.metadataProvider = metadataProvider;
	}


	@Override
	public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// Fails through the error block instead of throwing, and the callback has already fired by
		// the time the handle is returned.
		errorBlock.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}

	@Override
	abstract public TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest request, boolean doDeepCalculation, DataLayerObjectSuccessBlock successBlock, DataLayerErrorBlock errorBlock);

	@Override
	public IXmlaDimensionsAndMeasures xmlaDataServiceAdapter() {
		// Returns this provider itself as the dimensions-and-measures adapter rather than a
		// separate object.
		return this;
	}

	@Override
	public FieldAggregationInfo getFieldAggregationInfo(BaseDataSourceItem dataSourceItem, String field) {
		// Reports no aggregation information for any field; callers receive null.
		return null;
	}

	@Override
	public TaskHandle initializeDataSpec(IDataLayerContext context, RequestContext requestContext, XmlaDataSpec xmlaDataSpec, DataLayerSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// The XMLA data spec is accepted as given; nothing is read from it before success is
		// reported.
		successBlock.invoke();
		return new TaskHandle();
	}

	@Override
	public ArrayList<Field> requiresId(ProviderDataRequest request) {
		// Returns null rather than an empty list, so callers get no field list for any request.
		return null;
	}

	@Override
	public TaskHandle getCubeInfo(IDataLayerContext dataLayerContext, BaseXmlaEditorRequest request, Action__1<XmlaCubeInfo> successBlock, DataLayerErrorBlock errorBlock) {
		// Every cube request gets the same shared dummyCubeInfo value, whatever cube the request
		// names.
		successBlock.invoke(XmlaCubeInfo.dummyCubeInfo);
		return new TaskHandle();
	}

	@Override
	abstract public TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean despiteWidgetCache, DataLayerXmlaDimensionListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);

	@Override
	abstract public TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean forceFromService, DataLayerXmlaHierarchyListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);

	@Override
	public TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean forceFromService, DataLayerXmlaLevelListSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// An empty raw list is reported, so every hierarchy appears to have no levels.
		successBlock.invoke(new ArrayList());
		return new TaskHandle();
	}

	@Override
	abstract public TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean forceFromService, DataLayerObjectSuccessBlock successBlock, DataLayerErrorBlock errorBlock);

	@Override
	public TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean forceFromService, DataLayerXmlaMeasureGroupListSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// Reports no measure groups for any request.
		successBlock.invoke(new ArrayList());
		return new TaskHandle();
	}

	@Override
	abstract public TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean forceFromService, DataLayerXmlaMeasureListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);

	@Override
	public TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean forceFromService, DataLayerXmlaSetListSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// Reports no named sets for any request.
		successBlock.invoke(new ArrayList());
		return new TaskHandle();
	}

	@Override
	public TaskHandle getData(IDataLayerContext context, XmlaDataServiceDataRequest request, DataLayerWidgetSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// Widget data cannot be fetched through this path; the error block is called and the
		// success block never is.
		errorBlock.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();

	}

	@Override
	public TaskHandle getFieldData(IDataLayerContext context, XmlaDataServiceFieldDataRequest request, DataLayerQuickFilterSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// Quick-filter field data requests fail in the same way.
		errorBlock.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}

	@Override
	public TaskHandle getGlobalFilterData(IDataLayerContext context, XmlaDataServiceGlobalFilterDataRequest request, DataLayerGlobalFilterSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// Global-filter data requests also fail at once through the error block.
		errorBlock.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}

	@Override
	public TaskHandle getDimensionElementPath(IDataLayerContext context, XmlaEditorElementPathRequest request, boolean forceFromService, DataLayerXmlaDimensionElementListSuccessBlock successBlock, DataLayerErrorBlock errorBlock) {
		// Element paths are not supported, even when forceFromService is set.
		errorBlock.invoke(new ReportPlusError("Not implemented"));
		return new TaskHandle();
	}

	@Override
	public void clearCache(DataLayerSuccessBlock successBlock) {
		// This class holds no cache, so success is reported at once.
		successBlock.invoke();
	}

}
