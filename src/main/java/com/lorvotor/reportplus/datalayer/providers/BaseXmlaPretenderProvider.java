/*
 * Combines several sub-providers, grouped under a key chosen per data source item, into one
 * provider. Metadata calls (dimensions, hierarchies, levels, measures, schema, element search)
 * visit the group's sub-providers one after another through chained callbacks and merge what they
 * return. Sets and data spec setup go only to the first sub-provider of the group. loadData sends
 * each field to the sub-provider that owns it: a single owner gets a one-table widget request,
 * while several owners get a composite model in which the first owner is the main table and each
 * other owner is joined to it by a key. Items built this way carry the owner's name in the
 * Subprovider property, and loadData and the capability checks answer any item carrying that
 * property through the named sub-provider. The constructors fill three maps that every later
 * lookup reads: group to sub-provider list, group to date field name, and entity name to
 * sub-provider.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.datalayer.CompositeDataSourceBuilder;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaSetListSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.IXmlaDataServicePretender;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses choose the group for an item by overriding getSubProvidersGroup, and may rewrite or
 * stop data requests in preProcessLoadDataRequest; everything else works from the maps set in the
 * constructor.
 */
public abstract class BaseXmlaPretenderProvider extends MoreBasicXmlaPretenderProvider
{
    /**
     * Property key on a data source item that holds a sub-provider's entity name; the value is
     * resolved through subProvidersByName.
     */
    protected static String SUBPROVIDER_PROPERTY = "Subprovider";
    /**
     * Prefix for the table name of each joined owner in the composite model; for example, entity
     * P2 becomes table RVLP2.
     */
    private static final String RVL_PREFIX = "RVL";
    /**
     * Table name of the leftmost owner in a composite model; every joined table is matched against
     * it.
     */
    private static final String MAIN_TABLE = "MainTable";

    /**
     * When true, loadData does not add the date field's filter as a hidden column, and it removes
     * the start and end date parameters from items served by a sub-provider other than the first.
     */
    private boolean dateFilterPassedInParams;
    /**
     * The only group key used by the list-based constructor, and the key returned by the default
     * getSubProvidersGroup.
     */
    private static final String DEFAULT_GROUP = "defaultGroup";
    /**
     * Maps a group key to an ArrayList of IComposableXmlaPretender. The list order sets the merge
     * order of metadata calls, which sub-provider counts as first, and the order in which owners
     * are joined.
     */
    private HashMap subProvidersByGroup;
    /**
     * Maps a group key to its date field name; a group with no entry makes getDateFieldName return
     * null.
     */
    private HashMap dateFieldNameByGroup;
    /**
     * Maps an entity name to its sub-provider across all groups. It is built once in the
     * constructor and resolves both Subprovider property values and join participants.
     */
    private HashMap subProvidersByName;
    
    /**
     * Keeps the given maps by reference and derives subProvidersByName from the group map, so the
     * group lists must already be complete when this runs.
     */
    public BaseXmlaPretenderProvider (IMetadataProvider metadataProvider, String providerKey, HashMap subProvidersByGroup, HashMap dateFieldNameByGroup, boolean dateFilterPassedInParams) {
        super(providerKey, metadataProvider);
        this.subProvidersByGroup = subProvidersByGroup;
        this.dateFieldNameByGroup = dateFieldNameByGroup;
        this.dateFilterPassedInParams = dateFilterPassedInParams;
        this.subProvidersByName = createSubProvidersByName(this.subProvidersByGroup);
    }
    
    
    /**
     * Flattens every group's list into one map keyed by entity name. If two sub-providers share an
     * entity name, the one put later replaces the earlier, so names must be unique across groups
     * for lookups to reach the intended one.
     */
    private static HashMap createSubProvidersByName(HashMap subProvidersByRoot)
    {
        HashMap subProvidersByName = new HashMap();
        ArrayList allSubProvidersLists = NativeDictionaryUtility.getValues(subProvidersByRoot);
        
        for (int i = 0; i < allSubProvidersLists.size(); ++i)
        {
            ArrayList subs = (ArrayList)allSubProvidersLists.get(i);
            
            for (int j = 0; j < subs.size(); ++j)
            {
                IComposableXmlaPretender p = (IComposableXmlaPretender)subs.get(j);
                subProvidersByName.put (p.getEntityName(), p);
            }
        }
        
        return subProvidersByName;
    }

    // search order is determined by the order of subProviders parameter
    public BaseXmlaPretenderProvider (IMetadataProvider metadataProvider, String providerKey, ArrayList subProviders, String dateFieldName, boolean dateFilterPassedInParams) {
        // Wraps the single list and date field name into one-entry maps under DEFAULT_GROUP, where
        // the default getSubProvidersGroup finds them.
        this(metadataProvider, providerKey, createSubProvidersByDefaultRoot(subProviders), createDateFieldNameByDefaultRoot(dateFieldName), dateFilterPassedInParams);
    }
    
    private static HashMap createSubProvidersByDefaultRoot(ArrayList subProviders)
    {
        HashMap dict = new HashMap();
        dict.put (DEFAULT_GROUP, subProviders);
        return dict;
    }
    
    private static HashMap createDateFieldNameByDefaultRoot(String dateFieldName)
    {
        HashMap dict = new HashMap();
        
        // A null name leaves the map empty, so getDateFieldName returns null for every item.
        if (dateFieldName != null)
        {
            dict.put (DEFAULT_GROUP, dateFieldName);
        }
        return dict;
    }
    
    /**
     * Hook that selects which group serves an item. The base version ignores the item, so only
     * lists stored under DEFAULT_GROUP are reachable unless a subclass overrides this.
     */
    protected String getSubProvidersGroup (BaseDataSourceItem dsi)
    {
        return DEFAULT_GROUP;
    }
    
    /**
     * Returns the group's own list, not a copy. The callers index into it from 0, so the list must
     * hold at least one sub-provider.
     */
    protected ArrayList getSubProviders (BaseDataSourceItem dsi)
    {
        String root = getSubProvidersGroup (dsi);
        return (ArrayList)this.subProvidersByGroup.get(root);
    }
    
    /**
     * Entity names in the same order as getSubProviders; used to order joins and to scan in
     * isMoreSpecific.
     */
    private ArrayList getSubProvidersNames (BaseDataSourceItem dsi)
    {
        ArrayList names = new ArrayList();        
        ArrayList subProviders = getSubProviders(dsi);
        
        for (int i = 0; i < subProviders.size(); ++i)
        {
            IComposableXmlaPretender p = (IComposableXmlaPretender) subProviders.get(i);
            names.add(p.getEntityName());
        }
        
        return names;
    }
    
    // dependent on sub provider ordering
    protected IComposableXmlaPretender getInsightsDataProvider (BaseDataSourceItem dsi)
    {
        // This is always the entry at index 0. getSets, initializeDataSpec, and the date-parameter
        // and join rules in loadData all treat it specially.
        ArrayList subProviders = getSubProviders(dsi);
        return (IComposableXmlaPretender)subProviders.get(0);
    }
    
    /**
     * Returns null when the item's group has no date field entry.
     */
    protected String getDateFieldName (BaseDataSourceItem dsi)
    {
        String root = getSubProvidersGroup(dsi);
        return (String)this.dateFieldNameByGroup.get(root);
    }

    /**
     * Starts the chain at index 0 with an empty list. The result reaches successHandler later, and
     * the returned TaskHandle is a new object not linked to any sub-provider call.
     */
    @Override
    public TaskHandle getDimensions (IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache, final DataLayerXmlaDimensionListSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        final ArrayList<XmlaDimension> result = new ArrayList();
        this.getSubProviderDimensions (0, request, result, context, skipCache, successHandler, errorHandler);
        return new TaskHandle();
    }

    /**
     * Asks the sub-provider at index for its dimensions, appends them to the shared list, and
     * calls itself with index + 1 from inside that callback. Sub-providers are therefore queried
     * strictly one after another in list order. With three entries, the final handler call happens
     * in the third callback and receives all three results concatenated. The error handler is
     * passed through unchanged, so a failure at any index ends the chain and the success handler
     * is never called.
     */
    private void getSubProviderDimensions (int index, 
                                           final BaseXmlaEditorRequest request, 
                                           final ArrayList<XmlaDimension> list, 
                                           final IDataLayerContext context, 
                                           final boolean skipCache, 
                                           final DataLayerXmlaDimensionListSuccessBlock handler, 
                                           final DataLayerErrorBlock errorHandler) {
        // The list is read again on each step from the request's item. Copying the parameters into
        // finals lets the anonymous callback capture them.
        final ArrayList capturedSubProviders = getSubProviders(request.getDataSourceItem());
        final int capturedIndex = index;
        final BaseXmlaEditorRequest capturedRequest = request;
        final ArrayList<XmlaDimension> capturedList = list;
        final IDataLayerContext capturedContext = context; 
        final boolean capturedSkipCache = skipCache;
        final DataLayerXmlaDimensionListSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        final IComposableXmlaPretender subp = (IComposableXmlaPretender) capturedSubProviders.get(capturedIndex);
        subp.getDimensions(capturedContext, capturedRequest, capturedSkipCache, new DataLayerXmlaDimensionListSuccessBlock()
        {
            @Override
            public void invoke (final ArrayList<XmlaDimension> dimsAds) {
                capturedList.addAll(dimsAds);
                // Index size - 1 is the last sub-provider. With two entries, index 0 moves on to
                // the next step and index 1 delivers the result.
                if (capturedIndex < capturedSubProviders.size () - 1) {
                    BaseXmlaPretenderProvider.this.getSubProviderDimensions (capturedIndex + 1, capturedRequest, capturedList, capturedContext, capturedSkipCache, capturedHandler, capturedErrorHandler);
                } else {
                    capturedHandler.invoke(capturedList);
                }
            }
            
        }, capturedErrorHandler);
    }

    /**
     * Uses the same sequential chain as getDimensions to collect hierarchies.
     */
    @Override
    public TaskHandle getHierarchies (IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean skipCache, DataLayerXmlaHierarchyListSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        final ArrayList<XmlaHierarchy> result = new ArrayList();
        this.getSubProviderHierarchies (0, request, result, context, skipCache, successHandler, errorHandler);
        return new TaskHandle();
    }

    /**
     * Appends each sub-provider's hierarchies in list order; the first error ends the walk.
     */
    private void getSubProviderHierarchies (int index, 
                                            final XmlaEditorHierarchiesRequest request, 
                                            final ArrayList<XmlaHierarchy> list, 
                                            final IDataLayerContext context, 
                                            final boolean skipCache, 
                                            final DataLayerXmlaHierarchyListSuccessBlock handler, 
                                            final DataLayerErrorBlock errorHandler) {
        final ArrayList capturedSubProviders = getSubProviders(request.getDataSourceItem());        
        final int capturedIndex = index;
        final XmlaEditorHierarchiesRequest capturedRequest = request;
        final ArrayList<XmlaHierarchy> capturedList = list;
        final IDataLayerContext capturedContext = context; 
        final boolean capturedSkipCache = skipCache;
        final DataLayerXmlaHierarchyListSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        final IComposableXmlaPretender subp = (IComposableXmlaPretender) capturedSubProviders.get(capturedIndex);
        subp.getHierarchies(capturedContext, capturedRequest, capturedSkipCache, new DataLayerXmlaHierarchyListSuccessBlock()
        {
            @Override
            public void invoke (final ArrayList<XmlaHierarchy> hh) {
                capturedList.addAll(hh);
                if (capturedIndex < capturedSubProviders.size () - 1) {
                    BaseXmlaPretenderProvider.this.getSubProviderHierarchies (capturedIndex + 1, capturedRequest, capturedList, capturedContext, capturedSkipCache, capturedHandler, capturedErrorHandler);
                } else {
                    capturedHandler.invoke(capturedList);
                }
            }
        }, capturedErrorHandler);
    }

    /**
     * Uses the sequential chain to collect hierarchy levels from every sub-provider of the
     * request's group.
     */
    @Override
    public TaskHandle getHierarchyLevels (IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache, DataLayerXmlaLevelListSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        final ArrayList<XmlaHierarchyLevel> result = new ArrayList();
        this.getSubProviderHierarchyLevels (0, request, result, context, skipCache, successHandler, errorHandler);
        return new TaskHandle();
    }
    
    private void getSubProviderHierarchyLevels (int index, 
                                                final XmlaEditorHierarchyLevelsRequest request, 
                                                final ArrayList<XmlaHierarchyLevel> list, 
                                                final IDataLayerContext context, 
                                                final boolean skipCache, 
                                                final DataLayerXmlaLevelListSuccessBlock handler, 
                                                final DataLayerErrorBlock errorHandler) {
        final ArrayList capturedSubProviders = getSubProviders(request.getDataSourceItem());        
        final int capturedIndex = index;
        final XmlaEditorHierarchyLevelsRequest capturedRequest = request;
        final ArrayList<XmlaHierarchyLevel> capturedList = list;
        final IDataLayerContext capturedContext = context; 
        final boolean capturedSkipCache = skipCache;
        final DataLayerXmlaLevelListSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        final IComposableXmlaPretender subp = (IComposableXmlaPretender) capturedSubProviders.get(capturedIndex);
        subp.getHierarchyLevels(capturedContext, capturedRequest, capturedSkipCache, new DataLayerXmlaLevelListSuccessBlock()
        {
            @Override
            public void invoke (final ArrayList<XmlaHierarchyLevel> hh) {
                capturedList.addAll(hh);
                if (capturedIndex < capturedSubProviders.size () - 1) {
                    BaseXmlaPretenderProvider.this.getSubProviderHierarchyLevels (capturedIndex + 1, capturedRequest, capturedList, capturedContext, capturedSkipCache, capturedHandler, capturedErrorHandler);
                } else {
                    capturedHandler.invoke(capturedList);
                }
            }
        }, capturedErrorHandler);
    }

    /**
     * Uses the sequential chain to collect measures. Lists are simply concatenated, so equal
     * measures from two sub-providers both appear.
     */
    @Override
    public TaskHandle getMeasures (IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean skipCache, DataLayerXmlaMeasureListSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        final ArrayList<XmlaMeasure> result = new ArrayList();
        this.getSubProviderMeasures (0, request, result, context, skipCache, successHandler, errorHandler);
        return new TaskHandle();
    }

    private void getSubProviderMeasures (int index, 
                                         final XmlaEditorMeasuresRequest request, 
                                         final ArrayList<XmlaMeasure> list, 
                                         final IDataLayerContext context, 
                                         final boolean skipCache, 
                                         final DataLayerXmlaMeasureListSuccessBlock handler, 
                                         final DataLayerErrorBlock errorHandler) {
        final ArrayList capturedSubProviders = getSubProviders(request.getDataSourceItem());        
        final int capturedIndex = index;
        final XmlaEditorMeasuresRequest capturedRequest = request;
        final ArrayList<XmlaMeasure> capturedList = list;
        final IDataLayerContext capturedContext = context; 
        final boolean capturedSkipCache = skipCache;
        final DataLayerXmlaMeasureListSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        final IComposableXmlaPretender subp = (IComposableXmlaPretender) capturedSubProviders.get(capturedIndex);
        subp.getMeasures(capturedContext, capturedRequest, capturedSkipCache, new DataLayerXmlaMeasureListSuccessBlock()
        {
            @Override
            public void invoke (final ArrayList<XmlaMeasure> hh) {
                capturedList.addAll(hh);
                if (capturedIndex < capturedSubProviders.size () - 1) {
                    BaseXmlaPretenderProvider.this.getSubProviderMeasures (capturedIndex + 1, capturedRequest, capturedList, capturedContext, capturedSkipCache, capturedHandler, capturedErrorHandler);
                } else {
                    capturedHandler.invoke(capturedList);
                }
            }
        }, capturedErrorHandler);
    }
    
    /**
     * Builds one schema by concatenating each sub-provider's columns in list order, using the same
     * callback chain.
     */
    @Override
    public TaskHandle getSchema (IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        final ArrayList<TableSchemaColumn> schema = new ArrayList();
        this.getSchema (0, schema, context, request, successHandler, errorHandler);
        return new TaskHandle();
    }

    private void getSchema (int subProviderIndex, 
                            final ArrayList<TableSchemaColumn> schema, 
                            final IDataLayerContext context, 
                            final ProviderSchemaRequest request, 
                            final DataLayerSchemaSuccessBlock handler, 
                            final DataLayerErrorBlock errorHandler) {
        final ArrayList capturedSubProviders = getSubProviders(request.getDataSourceItem());
        final int capturedSubProviderIndex = subProviderIndex;
        final ArrayList<TableSchemaColumn> capturedSchema = schema;
        final IDataLayerContext capturedContext = context;
        final ProviderSchemaRequest capturedRequest = request;
        final DataLayerSchemaSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        // Here each entry is used as an ITableDataProvider, so every sub-provider in the group
        // must also implement that interface.
        ITableDataProvider provider = (ITableDataProvider) capturedSubProviders.get(capturedSubProviderIndex);    
        provider.getSchema(capturedContext, capturedRequest, new DataLayerSchemaSuccessBlock()
        {
            @Override
            public void invoke (final ArrayList<TableSchemaColumn> r) {
                capturedSchema.addAll(r);
                if (capturedSubProviderIndex < capturedSubProviders.size() - 1) {
                    BaseXmlaPretenderProvider.this.getSchema (capturedSubProviderIndex + 1, capturedSchema, capturedContext, capturedRequest, capturedHandler, capturedErrorHandler);
                } else {
                    capturedHandler.invoke(capturedSchema);
                }
            }
        }, capturedErrorHandler);
    }
    
    /**
     * Only the first sub-provider is asked for sets, and its handle is returned unchanged.
     */
    @Override
    public TaskHandle getSets (IDataLayerContext context, XmlaEditorSetsRequest request, boolean skipCache, DataLayerXmlaSetListSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        IComposableXmlaPretender insightsDataProvider = getInsightsDataProvider (request.getDataSourceItem());
        
        return insightsDataProvider.getSets (context, request, skipCache, successHandler, errorHandler);
    }

    
    /**
     * Items without the Subprovider property default to true. Items with it defer to the named
     * sub-provider, which must be present in subProvidersByName.
     */
    @Override
    public boolean isColumnSelectionSupported (BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        String subProvider = (String) dsItem.getProperties().getObjectValue (SUBPROVIDER_PROPERTY);
        
        if (subProvider == null)
        {
            return true;
        }
        else
        {
            return subProviderImpl(subProvider).isColumnSelectionSupported(ds, dsItem);
        }
    }
    
    protected IComposableXmlaPretender subProviderImpl (String name)
    {
        return (IComposableXmlaPretender) this.subProvidersByName.get(name);
    }

    /**
     * Distinct values default to false for items that have no Subprovider property.
     */
    @Override
    public boolean isDistinctSupported (BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
    {
        String subProvider = (String) dsItem.getProperties().getObjectValue (SUBPROVIDER_PROPERTY);
        
        if (subProvider == null)
        {
            return false;
        }
        else
        {
            return subProviderImpl(subProvider).isDistinctSupported(ds, dsItem, field);
        }
    }

    /**
     * Routes the same way as isDistinctSupported and also defaults to false.
     */
    @Override
    public boolean isDistinctWithAdditionalFieldsSupported (BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        String subProvider = (String) dsItem.getProperties().getObjectValue (SUBPROVIDER_PROPERTY);
        
        if (subProvider == null)
        {
            return false;
        }
        else
        {
            return subProviderImpl(subProvider).isDistinctWithAdditionalFieldsSupported(ds, dsItem);
        }
        
    }

    
    /**
     * Filters default to true without the property, as column selection does.
     */
    @Override
    public boolean isFilterSupported (BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
        String subProvider = (String) dsItem.getProperties().getObjectValue (SUBPROVIDER_PROPERTY);
        
        if (subProvider == null)
        {
            return true;
        }
        else
        {
            return subProviderImpl(subProvider).isFilterSupported(ds, dsItem, field, filter);
        }
    }
    
    /**
     * Walks the group's sub-providers in order and returns the entity name of the first one whose
     * ownsField accepts the name, so an earlier sub-provider wins when several claim a field. When
     * none does, it reports an error only if errorHandler is given, then returns null; callers
     * that pass null receive the null silently.
     */
    protected String subProviderForField (BaseDataSourceItem dsi, String fieldName, DataLayerErrorBlock errorHandler)
    {
        ArrayList subProviders = getSubProviders(dsi);
        
        for (int i = 0; i < subProviders.size(); ++i)
        {
            IComposableXmlaPretender p = (IComposableXmlaPretender) subProviders.get(i);
            
            if (p.ownsField(fieldName))
            {
                return p.getEntityName();
            }
        }    
        
        if (errorHandler != null)
        {
            errorHandler.invoke (new ReportPlusError ("Uknown field " + fieldName));
        }
        return null;
    }

    /**
     * Merges each sub-provider's search result map into one HashMap through the sequential chain.
     */
    @Override
    public TaskHandle searchDimensionElements (IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        final HashMap result = new HashMap();
        
        searchSubProviderDimensionElements(0, result, context, request, skipCache, successHandler, errorHandler);
        
        return new TaskHandle();
    }
    
    private void searchSubProviderDimensionElements (int index, 
            final HashMap result,
            final IDataLayerContext context,
            final XmlaEditorSearchRequest request,
            final boolean skipCache,
            final DataLayerObjectSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        final ArrayList capturedSubProviders = getSubProviders(request.getDataSourceItem());
        final int capturedIndex = index;
        final HashMap capturedResult = result;
        final IDataLayerContext capturedContext = context;
        final XmlaEditorSearchRequest capturedRequest = request;
        final boolean capturedSkipCache = skipCache;
        final DataLayerObjectSuccessBlock capturedHandler = handler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;
        final IComposableXmlaPretender subp = (IComposableXmlaPretender) capturedSubProviders.get(capturedIndex);
        subp.searchDimensionElements (capturedContext, capturedRequest, capturedSkipCache, new DataLayerObjectSuccessBlock()
        {

            @Override
            public void invoke(final Object r)
            {
                // Later sub-providers overwrite equal keys: if the first returns {k: a} and the
                // second {k: b}, the handler receives {k: b}. Each result is cast to HashMap.
                capturedResult.putAll ((HashMap)r);
                if (capturedIndex < capturedSubProviders.size() - 1)
                {
                    BaseXmlaPretenderProvider.this.searchSubProviderDimensionElements(capturedIndex + 1, capturedResult, capturedContext, capturedRequest, capturedSkipCache, capturedHandler, capturedErrorHandler);
                }
                else
                {
                    capturedHandler.invoke(capturedResult);
                }
            }
            
        }, capturedErrorHandler);
    }
    
    /**
     * Only the first sub-provider can set up the spec, and only if it implements
     * IXmlaDataServicePretender; otherwise success is reported at once and nothing else happens.
     */
    @Override
    public TaskHandle initializeDataSpec (IDataLayerContext context, RequestContext requestContext, XmlaDataSpec xmlaSpec, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        BaseDataSourceItem dsItem = xmlaSpec.getDataSourceItem();        
        IComposableXmlaPretender insightsDataProvider = getInsightsDataProvider (dsItem);
        
        if (insightsDataProvider instanceof IXmlaDataServicePretender)
        {
            return ((IXmlaDataServicePretender) insightsDataProvider).initializeDataSpec(context, requestContext, xmlaSpec, successHandler, errorHandler);
        }
        else
        {
            successHandler.invoke();
            return new TaskHandle();
        }
    }
    
    /**
     * Always reports a "Not implemented" error and never calls successHandler.
     */
    @Override
    public TaskHandle verifyConnection (IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke (new ReportPlusError ("Not implemented"));
        
        return new TaskHandle();
    }
      
    /**
     * Serves a data request in one of two ways: it forwards the request to one sub-provider, or it
     * builds a widget request that the data layer service runs. The resulting dataset is copied
     * into the caller's loader, and that copy step calls the final handlers.
     */
    @Override
    public TaskHandle loadData (final IDataLayerContext context, ProviderDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock successHandler, final DataLayerErrorBlock errorHandler)
    {
        final IDataLayerContext capturedContext = context;
        final IDataLoader capturedLoader = loader;
        final DataLayerSuccessBlock capturedHandler = successHandler;
        final DataLayerErrorBlock capturedErrorHandler = errorHandler;

        // loadData gives every item it creates the owner's name in this property. An item that
        // already carries it skips all composition below and goes straight to that sub-provider.
        String subProvider = (String) request.getDataSourceItem().getProperties().getObjectValue(SUBPROVIDER_PROPERTY);
        if (subProvider != null)
        {
            return subProviderImpl(subProvider).loadData (capturedContext, request, capturedLoader, capturedHandler, capturedErrorHandler);
        }
        
        // Later steps iterate over the selected fields and append to them, so a null list is
        // replaced by an empty one on the request itself.
        if (request.getSelectedFields() == null)
        {
            request.setSelectedFields(new ArrayList());
        }
        
        // The hook may return a different request. A null return stops here, and this method calls
        // no handler.
        request = preProcessLoadDataRequest(capturedContext, request, capturedLoader, capturedErrorHandler);
        
        if (request == null)
        {
            return new TaskHandle();
        }
        
        
        // A null result means some selected field has no owner; the error was already reported
        // through the handler.
        HashMap fieldsByOwner = fieldsByOwningProvider (request.getDataSourceItem(), request.getSelectedFields(), capturedErrorHandler);
        
        if (fieldsByOwner == null)
        {
            return new TaskHandle();
        }
        
        // Copies each filter onto the selected field of the same name. Running after grouping is
        // fine because the grouped lists hold the same Field objects as the request.
        fixFilterInSelectedFields (request);

        // This check runs before filter fields are added, so a request that selects nothing is
        // refused even when it has filters.
        if (fieldsByOwner.size() == 0)
        {
            capturedErrorHandler.invoke (new ReportPlusError("No data has been requested"));

            return new TaskHandle();
        }
             
                               
        // Each filter on a field that is not selected is added as a hidden column to its owner's
        // list so the owner can apply it. This can add a new owner and turn a single-owner request
        // into a join.
        for (Field filteredField : request.getFilters())
        {
            Field matchingSelectField = DashboardModelUtils.getField(request.getSelectedFields(), filteredField.getFieldName());
            
            if (matchingSelectField != null)
            {
                // the field is already in the selected fields list
            }
            else
            {
                String dateFieldName = getDateFieldName(request.getDataSourceItem());
                // When the date filter travels in parameters, the date field's filter is skipped
                // instead of becoming a hidden column.
                if (this.dateFilterPassedInParams && dateFieldName.equals(filteredField.getFieldName()))
                {
                    continue;
                }
                // The copy is made through JSON, so marking it hidden leaves the request's filter
                // field unchanged.
                Field fieldToAdd = new Field(filteredField.toJson());
                fieldToAdd.setIsHidden(true);
    
                String filterSubProvider = subProviderForField (request.getDataSourceItem(), filteredField.getFieldName(), capturedErrorHandler);
                // An unowned filter field ends the request; subProviderForField has already
                // reported it.
                if (filterSubProvider == null)
                {
                    return new TaskHandle();
                }
                
                if (!fieldsByOwner.containsKey(filterSubProvider))
                {
                    fieldsByOwner.put(filterSubProvider, new ArrayList());
                }
                ((ArrayList)fieldsByOwner.get(filterSubProvider)).add(fieldToAdd);
            }
        }
        
        IComposableXmlaPretender insightsDataProvider = getInsightsDataProvider (request.getDataSourceItem());
        final RequestContext capturedRequestContext = request.getRequestContext();

        // Single owner: the request becomes a one-table widget whose copied item names that owner
        // in the Subprovider property.
        if (fieldsByOwner.size() == 1)
        {
            // The map has exactly one key here, so index 0 is that owner.
            String owner = (String)NativeDictionaryUtility.getKeys (fieldsByOwner).get(0);
            
            // The item is a JSON copy, so edits to its parameters and properties leave the
            // request's item untouched.
            DataSourceItem dsItem = new DataSourceItem (request.getDataSourceItem().toJson());
            
            // Only an owner other than the first sub-provider loses the start and end date
            // parameters, and only when the date filter travels in parameters.
            if (!owner.equals(insightsDataProvider.getEntityName()) && this.dateFilterPassedInParams)
            {
                dsItem.getParameters().removeKey (XmlaPretenderUtils.START_DATE);
                dsItem.getParameters().removeKey (XmlaPretenderUtils.END_DATE);
            }
           
            dsItem.getProperties().setObjectValue (SUBPROVIDER_PROPERTY, owner);
            
            // The context takes its data sources, progress monitor and other context values from
            // the request's context.
            WidgetContext wcontext = new WidgetContext();
            wcontext.setDataSources (request.getRequestContext().getDataSources());
            wcontext.setProgressMonitor (request.getRequestContext().getProgressMonitor());
            wcontext.copyFromContext(request.getRequestContext());
                      
            TabularDataSpec spec = new TabularDataSpec();
            spec.setFields ((ArrayList)fieldsByOwner.get(owner));
            spec.setDataSourceItem(dsItem);
            Widget widget = new Widget();
            widget.setDataSpec (spec);
            widget.setId (NativeDataLayerUtility.newUuid());
            
            WidgetDataRequest widgetRequest = new WidgetDataRequest(widget, wcontext, request.getCacheSettings());
            // The dataset arrives through the data layer service; copyToLoader then calls either
            // capturedHandler or capturedErrorHandler.
            return capturedContext.getDataLayerService().getWidgetDataset(capturedContext, widgetRequest, new DataLayerTransformDatasetSuccessBlock()
            {
                @Override
                public void invoke (final Object result)
                {
                    TransformDataset transformDataset = (TransformDataset)result;
                    transformDataset.getDataset().copyToLoader(capturedContext, capturedRequestContext, capturedLoader, capturedHandler, capturedErrorHandler);
                }
                
            }, capturedErrorHandler);
        }
        else
        {
            // Several owners: the participants are the names found both in the sub-provider list
            // and among the owners, taken through ArrayUtility.intersect with the list as its
            // first argument. The first participant becomes MAIN_TABLE, and each other one is
            // joined to it on the leftmost owner's key for that entity and the joining owner's id
            // field. If intersect keeps the list's order, a list [P0, P1, P2] with fields from P0
            // and P2 gives MAIN_TABLE from P0 and table RVLP2 joined on P0's key for P2 equal to
            // P2's id.
            ArrayList subProvidersNames = getSubProvidersNames(request.getDataSourceItem());
            
            ArrayList joinOrderSubproviderNames = ArrayUtility.intersect(subProvidersNames, NativeDictionaryUtility.getKeys(fieldsByOwner));
            String leftmostProviderName = (String)joinOrderSubproviderNames.get(0);
            IComposableXmlaPretender leftmostProvider = subProviderImpl(leftmostProviderName);
            ArrayList<Field> leftMostFields = (ArrayList)fieldsByOwner.get(leftmostProviderName);
            
            CompositeDataSourceBuilder compositeBuilder = new CompositeDataSourceBuilder();
            
            // For a leftmost owner other than the first sub-provider, the item copy loses all
            // parameters and properties. The Subprovider property is set afterwards so that it
            // survives that reset.
            DataSourceItem dsi = new DataSourceItem (request.getDataSourceItem().toJson());
            if (!leftmostProviderName.equals(insightsDataProvider.getEntityName()))
            {
                dsi.setParameters(new NativeTypedDictionary());
                dsi.setProperties(new NativeTypedDictionary());
            }
            dsi.getProperties().setObjectValue (SUBPROVIDER_PROPERTY, leftmostProviderName);
            // The main table has no join target, so the three join arguments are null.
            compositeBuilder.join(dsi, BaseXmlaPretenderProvider.MAIN_TABLE, leftMostFields, null, null, null);
            
            ArrayList<Field> extraIdFields = new ArrayList();
            
            for (int i = 1; i < joinOrderSubproviderNames.size(); ++i)
            {
                String joiningProviderName = (String)joinOrderSubproviderNames.get(i);
                IComposableXmlaPretender joiningProvider = subProviderImpl(joiningProviderName);
                // Every join uses the leftmost owner's key, not the previous table's. If the
                // leftmost owner has no key for this entity, the two cannot be combined and the
                // request fails with an error.
                Field leftId = leftmostProvider.foreignKeyFieldForEntity(joiningProviderName);
                if (leftId == null)
                {
                    capturedErrorHandler.invoke(new ReportPlusError ("Dimensions and Measures from " + leftmostProviderName + " and " + joiningProviderName + " cannot be used together."));
                    return new TaskHandle();
                }
                Field rightId = joiningProvider.idField();
                ArrayList<Field> rightFieldList = (ArrayList)fieldsByOwner.get(joiningProviderName);               
                
                // Each key is looked up by name in the list of fields this request already sends
                // to that side.
                boolean leftIdFieldMissing = DashboardModelUtils.getField(leftMostFields, leftId.getFieldName()) == null;
                boolean rightIdFieldMissing = DashboardModelUtils.getField(rightFieldList, rightId.getFieldName()) == null;

                // The query is refused only when all of these hold: neither key is selected, the
                // main table is the first sub-provider, this is the first join, isMoreSpecific
                // holds for the joining entity, and the main table has a non-aggregatable measure.
                // The error carries leftId's name so the caller can ask for that field in rows or
                // columns.
                if (leftIdFieldMissing && rightIdFieldMissing &&
                     leftmostProviderName.equals(insightsDataProvider.getEntityName()) && 
                    i == 1 && 
                    isMoreSpecific(request.getDataSourceItem(), joiningProviderName, leftMostFields) && 
                    hasNonAggregatableMeasure(request.getDataSourceItem(), leftMostFields))
                {
                    ReportPlusError error = new ReportPlusError(ReportPlusErrorCode.AGGREGATION_OF_NON_AGGREGATABLE_MEASURE, "This query requires the field '" + leftId.getFieldLabel() + "' to be present in either rows or columns.", null);
                    error.addAdditionalInfo (ReportPlusError.ADDITIONAL_INFO_TUPLE_IDENTITY_FIELD_NAME, leftId.getFieldName()); 
                    capturedErrorHandler.invoke(error);
                    return new TaskHandle();
                }
                
                // Missing keys are added so the join has columns to match. The left key is
                // collected and added to MAIN_TABLE after the loop; the right key goes into this
                // owner's list before its join call, so the joined table includes it.
                if (leftIdFieldMissing)
                {
                    extraIdFields.add(leftId);
                }
                if (rightIdFieldMissing)
                {
                    rightFieldList.add(rightId);
                }
                // A joined table never keeps the request item's parameters or properties, only its
                // Subprovider name.
                DataSourceItem joinDSI = new DataSourceItem (request.getDataSourceItem().toJson());
                joinDSI.setParameters(new NativeTypedDictionary());
                joinDSI.setProperties(new NativeTypedDictionary());
                joinDSI.getProperties().setObjectValue (SUBPROVIDER_PROPERTY, joiningProviderName);
                
                compositeBuilder.join(joinDSI, RVL_PREFIX + joiningProviderName, rightFieldList, MAIN_TABLE, leftId.getFieldName(), rightId.getFieldName());
            }
            
            // Adds the left keys collected in the loop to the main table.
            compositeBuilder.addMoreFields (MAIN_TABLE, extraIdFields);
            
            // The first widget of the built model carries the composed query. The model's data
            // sources are added to a copied context so the service can resolve every joined item.
            DashboardModel dmodel = compositeBuilder.build();
            Widget widget = dmodel.getWidgets().get(0);
            
 
            WidgetContext wcontext = widgetContext (request);
            wcontext.getDataSources().addAll(dmodel.getDataSources());
            
            WidgetDataRequest widgetRequest = new WidgetDataRequest(widget, wcontext, request.getCacheSettings());
            return capturedContext.getDataLayerService().getWidgetDataset(capturedContext, widgetRequest, new DataLayerTransformDatasetSuccessBlock()
            {
                @Override
                public void invoke (final Object result)
                {
                    TransformDataset transformDataset = (TransformDataset)result;
                    IDataset dataset = transformDataset.getDataset();
                    dataset.copyToLoader(capturedContext, capturedRequestContext, capturedLoader, capturedHandler, capturedErrorHandler);
                }
                
            }, capturedErrorHandler);
        }
    }
    
    /**
     * Scans the sub-provider names from index 1 onward. It returns true on reaching entityName,
     * and false earlier if the first sub-provider's key for some other entity is already among
     * fields. With names [P0, P1, P2] and entity P2, fields holding P0's key for P1 give false at
     * index 1; without that key, index 2 matches and the result is true. A name absent from the
     * list also gives true.
     */
    private boolean isMoreSpecific (BaseDataSourceItem dsi, String entityName, ArrayList<Field> fields)
    {
        
        IComposableXmlaPretender insightsDataProvider = getInsightsDataProvider (dsi);
        ArrayList subProvidersNames = getSubProvidersNames(dsi);
        
        for (int i = 1; i < subProvidersNames.size(); ++i)
        {
            String subProvEntityName = (String)subProvidersNames.get(i);
            
            if (subProvEntityName.equals(entityName))
            {
                return true;
            }
            
            Field providerFieldId = insightsDataProvider.foreignKeyFieldForEntity(subProvEntityName);
            
            if (providerFieldId != null && DashboardModelUtils.getField (fields, providerFieldId.getFieldName()) != null)
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns true as soon as one field has aggregation info from the first sub-provider marking
     * it not aggregatable; fields with no info do not count.
     */
    private boolean hasNonAggregatableMeasure (BaseDataSourceItem dsi, ArrayList<Field> fields)
    {
        IComposableXmlaPretender insightsDataProvider = getInsightsDataProvider(dsi);
        
        for (Field f : fields)
        {
            FieldAggregationInfo aggInfo = insightsDataProvider.getFieldAggregationInfo (f.getFieldName());
            
            if (aggInfo != null && !aggInfo.getAggregatable())
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Asks the owner of each non-calculated value field for aggregation info and returns true at
     * the first aggregatable one. Fields whose info is null do not count, and an empty spec gives
     * false.
     */
    private boolean hasAggregatableMeasure (BaseDataSourceItem dsi, SummarizationSpec sspec)
    {   
        for (SummarizationValueField vf : sspec.getNonCalculatedValueFields())
        {
            String owner = subProviderForField (dsi, vf.getFieldName(), null);
            IComposableXmlaPretender pp = subProviderImpl(owner);
            FieldAggregationInfo aggInfo = pp.getFieldAggregationInfo(vf.getFieldName());
            if (aggInfo != null && aggInfo.getAggregatable())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Hook for subclasses; the base version returns the request unchanged.
     */
    protected ProviderDataRequest preProcessLoadDataRequest (IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerErrorBlock errorHandler)
    {
        return request;
    }
    
    /**
     * Starts from a fresh ArrayList of data sources, so the composite model's sources added later
     * go only into this context and not into the request's list.
     */
    private static WidgetContext widgetContext (ProviderDataRequest request)
    {
        WidgetContext wcontext = new WidgetContext();
        wcontext.setDataSources (new ArrayList());
        wcontext.getDataSources().addAll(request.getRequestContext().getDataSources());
        wcontext.setProgressMonitor (request.getRequestContext().getProgressMonitor());
        wcontext.copyFromContext(request.getRequestContext());
        
        return wcontext;
    }
    
    
    /**
     * Groups fields by owner entity name, keeping their order within each list. The lists hold the
     * caller's Field objects themselves. If any field has no owner, it returns null at once, after
     * subProviderForField has reported the error when a handler is given. No fields give an empty
     * map.
     */
    protected HashMap fieldsByOwningProvider (BaseDataSourceItem dsi, ArrayList<Field> fields, DataLayerErrorBlock errorHandler)
    {
        HashMap dict = new HashMap();
        
        // group fields by subprovider
        for (Field f : fields)
        {
            String owner = subProviderForField (dsi, f.getFieldName(), errorHandler);
            if (owner == null)
            {
                return null;
            }
            ArrayList<Field> fieldList = (ArrayList) dict.get(owner);
            if (fieldList == null)
            {
                fieldList = new ArrayList();
                dict.put(owner, fieldList);
            }    
            fieldList.add(f);
        }          
        return dict;
    }
    
    /**
     * Matches filters to selected fields by name and overwrites the selected field's filter with
     * the filter's; filters with no matching selected field are left alone.
     */
    private static void fixFilterInSelectedFields (ProviderDataRequest request)
    {
        for (Field filteredField : request.getFilters())
        {
            Field matchingSelectField = DashboardModelUtils.getField(request.getSelectedFields(), filteredField.getFieldName());
            
            if (matchingSelectField == null)
            {
                // this filter field is not part of the selected fields, nothing to fix
            }
            else
            {
                matchingSelectField.setFilter (filteredField.getFilter());
            }
        }
    }
    
    /**
     * Routes by owner. An unowned name returns null without an error, because the lookup gets no
     * handler.
     */
    @Override
    public FieldAggregationInfo getFieldAggregationInfo (BaseDataSourceItem dsi, String valueFieldName)
    {
        String subp = subProviderForField (dsi, valueFieldName, null);
        if (subp == null)
        {
            return null;
        }
        else
        {
            return subProviderImpl(subp).getFieldAggregationInfo(valueFieldName);
        }
    }

    /**
     * Totals are shown only if at least one non-calculated value field is aggregatable. Otherwise
     * the localized error is reported through errorHandler and false is still returned, so callers
     * see both.
     */
    @Override
    public boolean areTotalsSupported (BaseDataSource ds, TabularDataSpec dataSpec, ArrayList<Field> selectedFields, DataLayerErrorBlock errorHandler)
    {
        if (hasAggregatableMeasure(dataSpec.getDataSourceItem(), dataSpec.getSummarizationSpec()))
        {
            return true;    
        }
        else
        {
            errorHandler.invoke(new ReportPlusError (NativeDataLayerLocalizeUtil.localizeWithContext(this, "XmlaPretenderProviderNoGrandTotalToShow")));
            return false;
        }
    }
    

    /**
     * Reports which key field a query needs in its rows or columns. The answer is empty, null, or
     * a list holding one field.
     */
    @Override
    public ArrayList<Field> requiresId (ProviderDataRequest request)
    {
        ArrayList<Field> selectedFields = request.getSelectedFields();
        ArrayList<Field> filteredFields = request.getFilters();
        
        ArrayList<Field> selectedFieldsPlusFiltered = new ArrayList();
        selectedFieldsPlusFiltered.addAll(selectedFields);
        
        // The date field's filter is left out here whether or not dateFilterPassedInParams is set.
        String dateFieldName = getDateFieldName(request.getDataSourceItem());
        for (Field f : filteredFields)
        {
            if (DashboardModelUtils.getField(selectedFields, f.getFieldName()) == null &&
                    !f.getFieldName().equals(dateFieldName))
            {
                selectedFieldsPlusFiltered.add(f);
            }
        }
        
        
        // No handler is passed, so an unowned field gives null without reporting anything.
        HashMap fieldsByOwner = fieldsByOwningProvider (request.getDataSourceItem(), selectedFieldsPlusFiltered, null);
        
        if (fieldsByOwner == null)
        {
            return null;
        }
        
        if (fieldsByOwner.size() == 0)
        {
            return new ArrayList();
        }
        
        ArrayList subProvidersNames = getSubProvidersNames(request.getDataSourceItem());
        
        ArrayList joinOrderSubproviderNames = ArrayUtility.intersect(subProvidersNames, NativeDictionaryUtility.getKeys(fieldsByOwner));

        String leftmostProviderName = (String)joinOrderSubproviderNames.get(0);
        IComposableXmlaPretender leftmostProvider = subProviderImpl(leftmostProviderName);
        
        IComposableXmlaPretender insightsDataProvider = getInsightsDataProvider (request.getDataSourceItem());
        
        // Only a query led by the first sub-provider is considered; any other leftmost owner gives
        // null.
        if (!leftmostProviderName.equals(insightsDataProvider.getEntityName()))
        {
            return null;
        }
        
        ArrayList<Field> leftFieldList = (ArrayList)fieldsByOwner.get(leftmostProviderName);
        
        Field requiredForComposition = null;
        
        // Only the first join is examined, unlike the loop in loadData.
        if (joinOrderSubproviderNames.size() > 1)
        {
            String joiningProviderName = (String)joinOrderSubproviderNames.get(1);
            IComposableXmlaPretender joiningProvider = subProviderImpl(joiningProviderName);
            Field leftId = leftmostProvider.foreignKeyFieldForEntity(joiningProviderName);
            
            if (leftId == null)
            {
                return null;
            }
            
            Field rightId = joiningProvider.idField();
            ArrayList<Field> rightFieldList = (ArrayList)fieldsByOwner.get(joiningProviderName);               
            
            boolean leftIdFieldMissing = DashboardModelUtils.getField(leftFieldList, leftId.getFieldName()) == null;
            boolean rightIdFieldMissing = DashboardModelUtils.getField(rightFieldList, rightId.getFieldName()) == null;

            // This matches the loadData refusal without its isMoreSpecific test: neither key is
            // selected and the main table has a non-aggregatable measure.
            if (leftIdFieldMissing && rightIdFieldMissing && hasNonAggregatableMeasure(request.getDataSourceItem(), leftFieldList))
            {
                requiredForComposition = leftId;
            }                            
            // leftId joins the list passed to requiresTupleId. The list is the map's own, so the
            // request's field lists are not changed.
            leftFieldList.add(leftId);
        }
        
        ArrayList<Field> requiredIds = new ArrayList();
        // The first sub-provider's own requirement takes precedence. The composition key is
        // returned only when that requirement is null, so the result holds at most one field.
        Field requiredForInsights = insightsDataProvider.requiresTupleId (leftFieldList);
        if (requiredForInsights != null)
        {
            requiredIds.add(requiredForInsights);
        }
        else if (requiredForComposition != null)
        {
            requiredIds.add(requiredForComposition);
        }
        return requiredIds;
    }
    
}
