/*
 * Presents one remote object type, the entity, as both a simulated XMLA cube and a tabular data
 * provider. Every field comes from a RestApiConfiguration, which is normally read from a bundled
 * JSON resource. Dimension, hierarchy, level, measure and search requests go to a
 * XmlaPretenderDimensionsAndMeasuresHelper built in the constructor, while sets and measure groups
 * answer with empty lists. A data load first runs
 * SalesForceMarketingCloudProvider.runWithAuthentication. It then builds an output schema,
 * projection names, XML filters and per-column value loaders, and passes them to a
 * SalesForceMarketingCloudClient that an AsyncObjectRetainer holds until the load ends. Field
 * lookups, the schema, the id field and foreign keys all turn configuration entries into Field
 * objects through rvField.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.SalesForceOAuthProvider;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaDimensionListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaHierarchyListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaLevelListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureGroupListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaMeasureListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerXmlaSetListSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.BaseXmlaEditorRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.XmlaCubeInfo;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchiesRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorHierarchyLevelsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasureGroupsRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorMeasuresRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSearchRequest;
import com.lorvotor.reportplus.datalayer.api.XmlaEditorSetsRequest;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.IComposableXmlaPretender;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderDimensionsAndMeasuresHelper;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfigurationCubeAdapter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesForceMarketingCloudObjectProvider implements IComposableXmlaPretender, ITableDataProvider
{
	/**
	 * Source of every field definition used here; the constructor also hands it to the cube
	 * adapter, and each load hands it to the filter builder.
	 */
	protected RestApiConfiguration _configuration;
    /**
     * Used as the single dimension root name for the helper; createConfiguration also uses it as
     * the category of fields that have none.
     */
    private String _rootName;
    /**
     * When non-null, initializeDataSpec adds a last-month date filter on this field; it is also
     * given to the cube adapter.
     */
    private String _dateFieldName;
    private String _idFieldName;
    /**
     * Raw map from a related entity name to the name of this entity's field that refers to it;
     * values are read as String in foreignKeyFieldForEntity.
     */
    private HashMap _entityToFK;
    /**
     * Built once in the constructor and reused by all the delegating metadata methods.
     */
    private XmlaPretenderDimensionsAndMeasuresHelper _dimensionsMeasuresHelper;
    private String _entityName;



    /**
     * Returns the stored value so the call can be used as an expression.
     */
    public String setEntityName(String value)
    {
        _entityName = value;
        return value;
    }

    @Override
    public String getEntityName()
    {
        return _entityName;
    }

    /**
     * Builds the cube adapter and helper from the given configuration and date field, so these
     * must be final before the provider is used.
     */
    public SalesForceMarketingCloudObjectProvider(RestApiConfiguration configuration, String entityName, String rootName, String dateFieldName, String idFieldName, HashMap entityToFK)
    {
        this._configuration = configuration;
        setEntityName(entityName);
        this._rootName = rootName;
        this._dateFieldName = dateFieldName;
        this._idFieldName = idFieldName;
        this._entityToFK = entityToFK;
        RestApiConfigurationCubeAdapter cubeAdapter = new RestApiConfigurationCubeAdapter(configuration, dateFieldName);
        ArrayList allDimensionRootNames = null;
        // A null root name gives the helper a null list, not an empty one; otherwise the list
        // holds exactly the root name.
        if (rootName != null)
        {
            allDimensionRootNames = new ArrayList();
            allDimensionRootNames.add(rootName);
        }
        this._dimensionsMeasuresHelper = new XmlaPretenderDimensionsAndMeasuresHelper(allDimensionRootNames, cubeAdapter);
    }

    public SalesForceMarketingCloudObjectProvider(String entityName, String rootName, String dateFieldName, String idFieldName, HashMap entityToFK)
    {
    	// The resource name is the fixed prefix plus the entity name, so an entity "X" reads the
    	// resource "salesforceMarketingCloud-X".
    	this(createConfiguration("salesforceMarketingCloud-" + entityName, rootName),entityName, rootName, dateFieldName, idFieldName, entityToFK);
    }
    
    protected static RestApiConfiguration createConfiguration(String resourceName, String rootName) {
		// The JSON is located relative to this class, so the resource must be packaged alongside
		// it.
		HashMap json = RestApiConfiguration.readJson(SalesForceMarketingCloudObjectProvider.class, resourceName);
		RestApiConfiguration configuration = new RestApiConfiguration(json, new SalesForceOAuthProvider(null));
        //set 'rootName' category
        for(int i=0;i<configuration.getProviderFields().size();i++)
        {
        	// Every entry of getProviderFields is cast to RestApiProviderField, so the
        	// configuration must hold only that type; fields that already carry a category keep
        	// it.
        	RestApiProviderField f = (RestApiProviderField)configuration.getProviderFields().get(i);
        	if(f.getCategory() == null){
        		f.setCategory(rootName);
        	}
        }
        return configuration; 
    }

    public void initializeDataSpec(XmlaDataSpec xmlaSpec)
    {
        // Without a configured date field the spec is left unchanged.
        if (this._dateFieldName != null)
        {
            RestApiProviderField field = this._configuration.field(this._dateFieldName);
            // The filter uses the field's provider name and label and the LAST_MONTH rule, and it
            // is appended to any filters the spec already has.
            xmlaSpec.getDataFilters().add(DashboardModelUtils.createXmlaDateFilter(field.getProviderName(), field.getProviderLabel(), DashboardDateRuleType.LAST_MONTH));
        }
    }

    /**
     * Holder that lets the anonymous async block reach the caller's handler.
     */
    class GetCubeInfoState
    {
       public Action__1<XmlaCubeInfo> handler;
    }

    /**
     * Queues a block on the context's task executor that answers with XmlaCubeInfo.dummyCubeInfo,
     * and errors go to errorHandler; the returned TaskHandle is a new one that is not attached to
     * the queued block.
     */
    public TaskHandle getCubeInfo(IDataLayerContext context, BaseXmlaEditorRequest request, Action__1<XmlaCubeInfo> handler, DataLayerErrorBlock errorHandler)
    {
        final GetCubeInfoState state = new GetCubeInfoState();
        state.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.handler.invoke(XmlaCubeInfo.dummyCubeInfo);
            }
        }, errorHandler);

        return new TaskHandle();
    }

    public TaskHandle getDimensions(IDataLayerContext context, BaseXmlaEditorRequest request, boolean skipCache, DataLayerXmlaDimensionListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Passed unchanged to the helper; this method and the next four add no logic of their own.
        return this._dimensionsMeasuresHelper.getDimensions(context, request, skipCache, handler, errorHandler);
    }

    public TaskHandle getHierarchies(IDataLayerContext context, XmlaEditorHierarchiesRequest request, boolean skipCache, DataLayerXmlaHierarchyListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return this._dimensionsMeasuresHelper.getHierarchies(context, request, skipCache, handler, errorHandler);
    }

    public TaskHandle getHierarchyLevels(IDataLayerContext context, XmlaEditorHierarchyLevelsRequest request, boolean skipCache, DataLayerXmlaLevelListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return this._dimensionsMeasuresHelper.getHierarchyLevels(context, request, skipCache, handler, errorHandler);
    }

    public TaskHandle searchDimensionElements(IDataLayerContext context, XmlaEditorSearchRequest request, boolean skipCache, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return this._dimensionsMeasuresHelper.searchDimensionElements(context, request, skipCache, handler, errorHandler);
    }

    public TaskHandle getMeasures(IDataLayerContext context, XmlaEditorMeasuresRequest request, boolean skipCache, DataLayerXmlaMeasureListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return this._dimensionsMeasuresHelper.getMeasures(context, request, skipCache, handler, errorHandler);
    }

    public TaskHandle getSets(IDataLayerContext context, XmlaEditorSetsRequest request, boolean skipCache, DataLayerXmlaSetListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Answers at once with an empty list, before the handle is returned.
        handler.invoke(new ArrayList());
        return new TaskHandle();
    }

    @Override
    public Field foreignKeyFieldForEntity(String entityName)
    {
        // An entity with no entry in the map gives a null key; the value is cast to String.
        String fk = (String)this._entityToFK.get(entityName);
        if (fk == null)
        {
            return null;
        }

        // Returns null as well when the mapped name is not a field in the configuration, because
        // rvField returns null for unknown names.
        return this.getField(fk);
    }

    @Override
    public Field idField()
    {
        // Built through the same lookup as getField, so it is null when the configured id name has
        // no field in the configuration.
        return getField(this._idFieldName);
    }

    public FieldAggregationInfo getFieldAggregationInfo(String fieldName)
    {
        RestApiProviderField apiField = _configuration.field(fieldName);
        // Dimension fields get no aggregation info at all.
        if (apiField.getIsDimension())
        {
            return null;
        }

        FieldAggregationInfo aggInfo;
        // An aggregation expression takes priority and the field is marked not aggregatable; for
        // example, a measure with an expression gives (name, false, expression), and one without
        // gives (name, getAggregatable(), null).
        if (apiField.getAggregationExpression() != null)
        {
            aggInfo = new FieldAggregationInfo(fieldName, false, apiField.getAggregationExpression());
        }
        else
        {
            aggInfo = new FieldAggregationInfo(fieldName, apiField.getAggregatable(), null);
        }

        return aggInfo;
    }

    public Field requiresTupleId(ArrayList<Field> leftFieldList)
    {
        // Returns null for any list of fields.
        return null;
    }

    public Field getField(String fieldName)
    {
        // A new Field is built on every call, so changes to the returned object do not reach the
        // configuration.
        return rvField(fieldName);
    }

    public boolean ownsField(String fieldName)
    {
        // True exactly when the configuration knows the name, which is the same test rvField uses
        // before building a Field.
        return this._configuration.field(fieldName) != null;
    }

    private Field rvField(String fieldName)
    {
        RestApiProviderField connfield = this._configuration.field(fieldName);
        if (connfield == null)
        {
            return null;
        }

        // Copies the provider name, label and type; the provider name becomes the Field's name.
        Field f = new Field(connfield.getProviderName(), connfield.getProviderLabel(), connfield.getType());
        f.setExpression(connfield.getExpression());
        // A field counts as calculated only when an expression was copied from the configuration.
        f.setIsCalculated(f.getExpression() != null);
        return f;


    }

    @Override
    public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Answers at once with one schema column for every field name the configuration reports.
        ArrayList<Field> allFields = toFieldList(this._configuration.allFieldNames());
        handler.invoke(EngineUtility.tableSchemaColumnList(allFields));
        return new TaskHandle();
    }

    private ArrayList<Field> toFieldList(ArrayList<String> fieldNames)
    {
        ArrayList<Field> list = new ArrayList<Field>();
		// Keeps the order of the names and adds one entry for each name, including null for a name
		// that rvField cannot resolve.
		for (String fieldName: fieldNames) {
			list.add(rvField(fieldName));
		}

        return list;
    }

    @Override
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
        // These two checks come before the class checks, so empty-value and selected-value filters
        // are accepted on any filter class.
        if (filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES)
        {
            return true;
        }

        if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
        {
            return true;
        }

        if (filter instanceof NumberFilter)
        {
            // Number filters are accepted only for the four comparison rules; every other rule is
            // refused.
            switch (((NumberFilter)filter).getRuleType())
            {
                case ABOVE_VALUE:
                case BELOW_VALUE:
                case ABOVE_EQUALS_VALUE:
                case BELOW_EQUALS_VALUE:
                    return true;

                default:
                    return false;
            }
        }

        if (filter instanceof StringFilter)
        {
            // String filters are accepted only for equals, not-equals and contains.
            switch (((StringFilter)filter).getRuleType())
            {
                case EQUALS:
                case NOT_EQUALS:
                case CONTAINS:
                    return true;

                default:
                    return false;
            }
        }

        if (filter instanceof DateTimeFilter)
        {
            // Date filters are accepted for any rule; a filter of any other class is refused.
            return true;
        }

        return false;
    }

    public boolean isSortingSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        // Sorting and distinct queries are reported as unsupported, while column selection and
        // totals are reported as supported.
        return false;
    }

    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        return true;
    }

    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
    {
        return false;
    }

    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        return false;
    }

    public boolean areTotalsSupported(BaseDataSource ds, TabularDataSpec dataSpec, ArrayList<Field> selectedFields, DataLayerErrorBlock errorHandler)
    {
        return true;
    }


    public TaskHandle preLoadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Reports an internal error at once and never calls the success handler.
        errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to pre load spec data"));
        return new TaskHandle();
    }

    /**
     * Holds the public loadData arguments so the authentication callback can reach them, together
     * with the handle returned to the caller.
     */
    class LoadDataState
    {
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadDataState state = new LoadDataState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();
        // mainTask is returned to the caller, and the inner load task is added to it only when the
        // authentication callback runs; authentication errors go straight to the caller's error
        // handler.
        SalesForceMarketingCloudProvider.runWithAuthentication(state.context, state.request.getRequestContext(), state.request.getDataSource(), new DataLayerObjectSuccessBlock()
        {
            @Override
            public void invoke(Object authTokenObject)
            {
                // The success block delivers a plain Object, which is cast to the token the inner
                // load needs.
                AuthenticationToken authToken = (AuthenticationToken)authTokenObject;
                // The entity name given at construction is used as the remote object type.
                String objectType = SalesForceMarketingCloudObjectProvider.this.getEntityName();
                state.mainTask.addInternalTask(SalesForceMarketingCloudObjectProvider.this.loadData(state.context, state.request, state.loader, authToken, objectType, SalesForceMarketingCloudObjectProvider.this._configuration, state.handler, state.errorHandler));
            }
        }, state.errorHandler);

        return state.mainTask;
    }

    /**
     * Holds what the client callbacks need: the client, its retainer and the caller's handlers.
     */
    class LoadObjectState
    {
        public SalesForceMarketingCloudClient client;
        public AsyncObjectRetainer retainer;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    protected TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, AuthenticationToken authToken, String objectType, RestApiConfiguration configuration, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
    	final LoadObjectState state = new LoadObjectState();
    	state.handler = handler;
    	state.errorHandler = errorHandler;
    	
    	TaskHandle mainTask = new TaskHandle();
    	
    	// A null selection is reported as an error and an empty handle is returned; an empty list
    	// is not caught here.
    	if (request.getSelectedFields() == null) {
    		state.errorHandler.invoke(new ReportPlusError("Salesforce Marketing Cloud API does not allow no fields selection."));
    		return mainTask;
    	}
    	//prepare output schema for request and actual fields from entity
    	ArrayList<TableSchemaColumn> outputSchema = createOutputSchema(request.getSelectedFields());
    	// Holds projection names, not field names, and may be shorter than the output schema.
    	ArrayList selectedFieldsNames = getFieldNames(request.getSelectedFields());
        // A new client is created for each load.
        state.client = new SalesForceMarketingCloudClient();
        //protect data while request is executed
        state.retainer = AsyncObjectRetainer.createRetainer();
        state.retainer.retainObject(state.client);

        //generated filters are in xml format, they are ready to be sent to SalesForce
        SalesForceMarketingCloudFilterBuilder filterBuilder = new SalesForceMarketingCloudFilterBuilder (context, request.getRequestContext(), configuration);
        // Any filter errors are reported through the same error handler that the load uses.
        String xmlFilters = filterBuilder.processFilters(request.getFilters(), state.errorHandler);
        // The account id comes from the request's data source.
        String accountId = SalesForceMarketingCloudProviderModel.getAccountId(request.getDataSource());

        //dictionary between column name and value loader
        HashMap outputColumnToValueLoaderMap = new HashMap();
        //each output column is read from its projection name
        for (int i = 0; i < outputSchema.size(); i++)
        {
            TableSchemaColumn schemaField = outputSchema.get(i);
            // The map is keyed by the output column name, and the loader reads the projection
            // name; a column "a" whose field has projection "b" maps "a" to a loader for "b".
            String propertyName = this._configuration.field(schemaField.getName()).getProjectionName();
            outputColumnToValueLoaderMap.put(schemaField.getName(), new SMCSoapClientValueLoader(propertyName));
        }
        // The client receives the data source id, account, object type, projected names, schema,
        // loaders, XML filters, data loader and token, and its task is attached to the handle
        // returned here.
        mainTask.addInternalTask(state.client.loadDataForObject(context, request.getRequestContext(), request.getDataSource().getId(), accountId, objectType, selectedFieldsNames, outputSchema, outputColumnToValueLoaderMap, xmlFilters, loader, authToken, new DataLayerSuccessBlock()
        {
            @Override
            public void invoke()
            {
                // The client is released before the caller is notified, so it is no longer
                // retained however the load ends.
                state.retainer.stopRetainingObject(state.client);
                state.handler.invoke();
            }
        }, new DataLayerErrorBlock()
        {
            @Override
            public void invoke(ReportPlusError error)
            {
                // The error path releases the client in the same way before passing the error on
                // unchanged.
                state.retainer.stopRetainingObject(state.client);
                state.errorHandler.invoke(error);
            }
        }));
		return mainTask;
	}

	protected ArrayList getFieldNames(ArrayList<Field> fields) {
		ArrayList fieldNames = new ArrayList();
		// Fields unknown to the configuration or not flagged for projection are skipped; for
		// example, three selected fields where one is not projected give two names.
		for(Field f : fields){
			RestApiProviderField pf = this._configuration.field(f.getFieldName());
			if(pf != null && pf.getIncludeInProjection()){
				fieldNames.add(pf.getProjectionName());
			}
		}
		return fieldNames;
	}
	/**
	 * List of fields shown in Report Plus.
	 */
	protected ArrayList<TableSchemaColumn> createOutputSchema(ArrayList<Field> fields) {
		// One column for each selected field, in the same order, including fields that
		// getFieldNames left out of the projection.
		ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
        
        for (int i = 0; i < fields.size(); i++)
        {
            Field field = fields.get(i);
            schema.add(createOutputSchemaColumn(field));
        }
		return schema;
	}
    protected TableSchemaColumn createOutputSchemaColumn(Field field) {
        TableSchemaColumn schemaColumn = new TableSchemaColumn();
        // The column name is the Field's name, and loadData uses it to look up the configuration
        // field and as the loader map key.
        schemaColumn.setName(field.getFieldName());
        schemaColumn.setType(field.getFieldType());
        schemaColumn.setLabel(field.getFieldLabel());
        return schemaColumn;
    }

    public TaskHandle loadDefaultsInDataSpec(IDataLayerContext context, RequestContext requestContext, TabularDataSpec spec, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Reports an internal error at once and never calls the success handler;
        // loadDistinctValues and verifyConnection behave the same way.
        errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to load spec defaults"));
        return new TaskHandle();
        
    }

    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to load distinct values"));
        return new TaskHandle();
    }

    public String getProviderKey()
    {
        // No provider key is supplied.
        return null;
    }

    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to verify connection"));
        return new TaskHandle();
    }

    public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Data source verification succeeds at once, with no remote call.
        handler.invoke();
        return new TaskHandle();
    }

    public IMetadataProvider getMetadataProvider()
    {
        // No metadata provider is offered.
        return null;
    }

    public void clearCache()
    {
    }

    public void clearDataSourceCache(BaseDataSource ds)
    {
    }

    public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Answers with a null cache key.
        handler.invoke(null);
    }

    public TaskHandle getMeasureGroups(IDataLayerContext context, XmlaEditorMeasureGroupsRequest request, boolean skipCache, DataLayerXmlaMeasureGroupListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Like getSets, answers at once with an empty list.
        handler.invoke(new ArrayList());
        return new TaskHandle();
    }

}
