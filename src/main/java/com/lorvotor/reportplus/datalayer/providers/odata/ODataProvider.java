/*
 * Connects dashboards to an OData service, providing column schemas, row loading and connection
 * checks over its JSON responses. getSchema and loadData share one path:
 * ODataAuthenticationHandler supplies credentials, then ensureMetadata fetches the service
 * metadata and resolves the entity type named in the data source item. For an open type,
 * ensureMetadata first loads a sample of rows so the type's properties can be inferred. getSchema
 * turns the resolved type into columns, while loadData builds a JSON client in getJSONClient with
 * version-specific V3 or V4 builders and streams rows into the caller's loader. Each asynchronous
 * method keeps its arguments in a per-call state object so its anonymous callbacks can reach them,
 * and every call shares the one static metadata parser.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.DoubleObjectBlock;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQuery;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.SettingsConstants;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.NullDataLoader;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;

import java.util.ArrayList;
import java.util.HashMap;

public class ODataProvider extends BaseDataProvider
{
    /**
     * Cap on the sample rows ensureMetadata loads for an open entity type; it is passed as the row
     * limit of that sample load.
     */
    private static final int MAX_ROWS_TO_INFER_OPEN_TYPES = 100;
    /**
     * Page size given to every client built in getJSONClient; loadData replaces it afterwards when
     * the item has a "PageSize" parameter.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * Static, so getSchema, loadData and verifyConnection on every provider instance go through
     * this same parser object.
     */
    private static ODataMetadataParser _metadataParser = new ODataMetadataParser();

    public String getProviderKey()
    {
        return ProviderKeys.oDataProviderKey;
    }
    public IMetadataProvider getMetadataProvider()
    {
        return new ODataMetadataProvider();
    }
    public String getProviderId()
    {
        return "ODATAPROVIDER";
    }

    protected boolean supportsEmptyCredentials(IDataLayerContext context, BaseDataSource ds)
    {
        return true;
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
    /**
     * Number filters whose rule ranks rows (top/bottom items or percent) or compares them to the
     * average return false; every other filter, including number filters with other rules, returns
     * true.
     */
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
        if (filter instanceof NumberFilter)
        {
            switch (((NumberFilter)filter).getRuleType())
            {
                case TOP_ITEMS:
                case TOP_PERCENT:
                case ABOVE_AVERAGE:
                case BELOW_AVERAGE:
                case BOTTOM_ITEMS:
                case BOTTOM_PERCENT:
                    return false;
            }
        }

        return true;
    }

    @Override
    protected int getRequiredRowsForSchema()
    {
        return 100;
    }

    /**
     * Holds getSchema's arguments and the resolved data source so the nested callbacks can read
     * them through one final reference.
     */
    class GetSchemaState
    {
        public BaseDataSource ds;
        public IDataLayerContext context;
        public ProviderSchemaRequest request;
        public DataLayerSchemaSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * The returned handle comes from runWithAuthenticationInfo; the inner TaskHandle built once
     * credentials exist collects the metadata work, and the success handler receives the columns
     * built by createSchema.
     */
    public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request,
        DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetSchemaState state = new GetSchemaState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // The data source is looked up from the request's own data source list, unlike loadData,
        // which takes it from request.getDataSource().
        state.ds = DashboardModelUtils.getDataSourceFromList(state.request.getDataSourceItem(), state.request.getDataSources());

        return ODataAuthenticationHandler.runWithAuthenticationInfo(state.context, state.request.getRequestContext(),
                state.ds, new DataLayerAuthenticatedSuccessBlock()
        {
            @Override
            public TaskHandle invoke(final AuthenticationInfo authenticationInfo)
            {
                // The service root URL is stored under the data source's "Url" property.
                String serviceRootUrl = (String)state.ds.getProperties().getObjectValue("Url");
                // The handle exists before ensureMetadata runs so the open-type sample load can be
                // attached to it with addInternalTask while this method returns at once.
                TaskHandle task = new TaskHandle();
                ODataProvider.ensureMetadata(state.context, state.request.getRequestContext(), state.request.getDataSourceItem(), state.request.getCacheSettings(),
                    serviceRootUrl, authenticationInfo, task, new DoubleObjectBlock() { @Override public void invoke(Object entityTypeObj, Object metadataObj)
                    {
                        ODataBaseType entityType = (ODataBaseType)entityTypeObj;
                        ArrayList<TableSchemaColumn> schema = createSchema(entityType);
                        state.handler.invoke(schema);
                    }}, state.errorHandler);

                return task;
            }
        }, state.errorHandler);
    }

    /**
     * Static because ensureMetadata is static; the arguments are set first, and metadata,
     * entityType, openTypeAnalyzer, client and retainer are filled in later as the callbacks run.
     */
    static class EnsureMetadataState
    {
        public BaseDataSource ds;
        public ODataServiceMetadata metadata;
        public ODataBaseType entityType;

        public ODataJSONOpenTypeAnalyzer openTypeAnalyzer;
        public ODataJSONClient client;
        public AsyncObjectRetainer retainer;

        public IDataLayerContext context;
        public RequestContext requestContext;
        public BaseDataSourceItem dataSourceItem;
        public String serviceUrl;
        public AuthenticationInfo credentials;
        public TaskHandle task;
        public DoubleObjectBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Reports success as (entityType, metadata) to successHandler; a missing or unknown entity
     * name, a failed getJSONClient or a failed sample load goes to errorHandler instead.
     */
    private static void ensureMetadata(IDataLayerContext context, RequestContext requestContext,
            BaseDataSourceItem dataSourceItem, RequestCacheSettings cacheSettings, String serviceUrl, AuthenticationInfo credentials,
            TaskHandle task, DoubleObjectBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        final EnsureMetadataState state = new EnsureMetadataState();
        state.context = context;
        state.requestContext = requestContext;
        state.dataSourceItem = dataSourceItem;
        state.serviceUrl = serviceUrl;
        state.credentials = credentials;
        state.task = task;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;

        // This data source supplies the connection for the metadata request and, on the open-type
        // path, the preemptive-authentication flag for the client.
        state.ds = DashboardModelUtils.getDataSource(state.dataSourceItem, state.requestContext);

        _metadataParser.getMetadata(state.context, state.requestContext, cacheSettings, state.serviceUrl,
            state.ds, state.credentials, state.task, new ObjectBlock() { @Override public void invoke(Object value)
            {
                state.metadata = (ODataServiceMetadata)value;

                // entityUrl and functionQName are only needed here when sampling an open type;
                // loadData reads the same properties again for its own client.
                String entityUrl = (String)state.dataSourceItem.getProperties().getObjectValue(SettingsConstants.oData_Url);
                String entityQualifiedName = (String)state.dataSourceItem.getProperties().getObjectValue(SettingsConstants.oData_EntityType);
                String functionQName = (String)state.dataSourceItem.getProperties().getObjectValue(SettingsConstants.oData_FunctionQName);

                // The entity type name is required; without it nothing can be looked up in the
                // metadata.
                if (entityQualifiedName == null)
                {
                    state.errorHandler.invoke(new ReportPlusError("OData entity has not been set"));
                    return;
                }

                // A null lookup result means the metadata has no such type, and it is reported as
                // an invalid entity or complex type.
                state.entityType = state.metadata.getType(entityQualifiedName);
                if (state.entityType == null)
                {
                    state.errorHandler.invoke(new ReportPlusError("Invalid OData entity or complex type: " + entityQualifiedName));
                    return;
                }

                // Sampling happens only for open types not yet marked as inferred; other types
                // succeed immediately with just the metadata.
                if (shouldInferOpenTypeProperties(state.entityType, state.metadata))
                {
                    // The analyzer is bound to this type and metadata, handed to the client, and
                    // later asked to write its inferred schema into the type.
                    state.openTypeAnalyzer = new ODataJSONOpenTypeAnalyzer(state.entityType, state.metadata);

                    // Filters, custom query and selected fields are null, so the sample is
                    // unfiltered; a non-null analyzer makes getJSONClient leave out the select,
                    // expand and filter values.
                    state.client = getJSONClient(state.serviceUrl, entityUrl, entityQualifiedName, functionQName, state.credentials,
                            state.metadata, (ArrayList<Field>)null, (EntitiesQuery)null, (ArrayList<Field>)null,
                            state.dataSourceItem.getParameters(), state.openTypeAnalyzer, state.ds.preemptiveAuthentication(),
                            state.context, state.requestContext, state.errorHandler);
                    // getJSONClient has already reported the failure through state.errorHandler,
                    // so returning here avoids calling either handler twice.
                    if (state.client == null)
                        return;

                    // The retainer holds the client while the asynchronous load runs; both
                    // callbacks below stop retaining it before passing on the result.
                    state.retainer = AsyncObjectRetainer.createRetainer();
                    state.retainer.retainObject(state.client);

                    // The sample rows go to a NullDataLoader rather than to any caller's loader,
                    // so this load serves only the open-type analyzer.
                    NullDataLoader dataLoader = new NullDataLoader();
                    // The load is registered on the same handle the caller received, so it is
                    // tracked as part of the schema or data request.
                    state.task.addInternalTask(state.client.loadDataForEntity(state.context, state.requestContext, state.dataSourceItem.getParameters(),
                            null, dataLoader, MAX_ROWS_TO_INFER_OPEN_TYPES, new DataLayerSuccessBlock() { @Override public void invoke()
                            {
                                state.retainer.stopRetainingObject(state.client);
                                // Inference must finish before successHandler runs so createSchema
                                // and the later query building see the inferred properties.
                                state.openTypeAnalyzer.inferSchemaIntoType();
                                state.successHandler.invoke(state.entityType, state.metadata);
                            }}, new DataLayerErrorBlock() { @Override public void invoke(ReportPlusError error)
                            {
                                state.retainer.stopRetainingObject(state.client);
                                state.errorHandler.invoke(error);
                            }}
                    ));
                }
                else
                {
                    state.successHandler.invoke(state.entityType, state.metadata);
                }
            }}, state.errorHandler);
    }

    /**
     * True only when the type is open and its open-type properties have not yet been inferred; for
     * example, a closed type always returns false.
     */
    private static boolean shouldInferOpenTypeProperties(ODataBaseType type, ODataServiceMetadata metadata)
    {
        return type.getIsOpenType() && !type.getOpenTypePropertiesAlreadyInfered();
    }

    /**
     * Walks the type's properties in order and keeps only those with an Edm type, mapping each to
     * a dashboard data type; a type with none yields an empty list.
     */
    private ArrayList<TableSchemaColumn> createSchema(ODataBaseType type)
    {
        ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();

        for (int i = 0; i < type.getProperties().size(); i++)
        {
            ODataProperty property = (ODataProperty)type.getProperties().get(i);
            if (property.isEdmType())
            {
                TableSchemaColumn schemaColumn = new TableSchemaColumn();
                schemaColumn.setName(property.getName());
                schemaColumn.setType(ODataMetadataParser.mapEdmTypeToDashboardDataType(property.getType()));
                schema.add(schemaColumn);
            }
        }

        return schema;
    }

    /**
     * Holds loadData's arguments plus the service URL, credentials, task, client and retainer that
     * the nested callbacks create and share.
     */
    class LoadDataState
    {
        public String serviceRootUrl;
        public TaskHandle task;

        public ODataJSONClient client;
        public AsyncObjectRetainer retainer;

        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public AuthenticationInfo authenticationInfo;

    }

    /**
     * Flow: authenticate, ensure metadata (including any open-type inference), build a filtered
     * and projected client, then stream up to the requested maximum rows into loader.
     */
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request,
        IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadDataState state = new LoadDataState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;

        return ODataAuthenticationHandler.runWithAuthenticationInfo(state.context, state.request.getRequestContext(),
                state.request.getDataSource(), new DataLayerAuthenticatedSuccessBlock()
        {
            @Override
            public TaskHandle invoke(AuthenticationInfo authenticationInfo)
            {
                state.authenticationInfo = authenticationInfo;

                // Unlike getSchema, the data source here comes directly from the request.
                state.serviceRootUrl = (String)state.request.getDataSource().getProperties().getObjectValue("Url");
                // Created inside the authenticated callback and kept in state so the same handle
                // is returned below and receives the load as an internal task.
                state.task = new TaskHandle();

                ODataProvider.ensureMetadata(state.context, state.request.getRequestContext(), state.request.getDataSourceItem(), state.request.getCacheSettings(),
                    state.serviceRootUrl, state.authenticationInfo, state.task, new DoubleObjectBlock() { @Override public void invoke(Object entityTypeObj, Object metadataObj)
                    {
                        // Only the metadata is used here; getJSONClient looks the entity type up
                        // again by its qualified name.
                        ODataServiceMetadata metadata = (ODataServiceMetadata)metadataObj;

                        String entityUrl = (String)state.request.getDataSourceItem().getProperties().getObjectValue(SettingsConstants.oData_Url);
                        String entityQualifiedName = (String)state.request.getDataSourceItem().getProperties().getObjectValue(SettingsConstants.oData_EntityType);
                        String functionQName = (String)state.request.getDataSourceItem().getProperties().getObjectValue(SettingsConstants.oData_FunctionQName);

                        // An optional custom query may be stored in the item parameters either as
                        // an EntitiesQuery or as a HashMap, which is wrapped in a new
                        // EntitiesQuery.
                        EntitiesQuery customQuery = null;
                        if (state.request.getDataSourceItem().getParameters().containsKey(EngineConstants.rPCustomQuery)) {
                            Object rpCustomQuery = state.request.getDataSourceItem().getParameters().getObjectValue(EngineConstants.rPCustomQuery);
                            if (rpCustomQuery instanceof  EntitiesQuery) {
                                customQuery = (EntitiesQuery)rpCustomQuery;
                            } else {
                                customQuery = new EntitiesQuery((HashMap)rpCustomQuery);
                            }
                        }
                        // No analyzer is passed, so the client receives the select, expand and
                        // filter values built from the request's filters, custom query and
                        // selected fields.
                        state.client = getJSONClient(state.serviceRootUrl, entityUrl, entityQualifiedName, functionQName, state.authenticationInfo,
                            metadata, state.request.getFilters(), customQuery, state.request.getSelectedFields(),
                            state.request.getDataSourceItem().getParameters(), (ODataJSONOpenTypeAnalyzer)null,
                            state.request.getDataSource().preemptiveAuthentication(), state.context, state.request.getRequestContext(), state.errorHandler);
                        if (state.client == null)
                            return;

                        // A "PageSize" item parameter overrides DEFAULT_PAGE_SIZE after the client
                        // is built.
                        if (state.request.getDataSourceItem().getParameters().containsKey("PageSize")) {
                            state.client.setPageSize(state.request.getDataSourceItem().getParameters().getIntValue("PageSize"));
                        }

                        state.retainer = AsyncObjectRetainer.createRetainer();
                        state.retainer.retainObject(state.client);

                        // A missing row limit is unwrapped to 0 before being passed to the client.
                        int maxRows = NativeDataLayerUtility.unwrapInt(state.request.getMaxRows(), 0);
                        state.task.addInternalTask(state.client.loadDataForEntity(state.context, state.request.getRequestContext(),
                                state.request.getDataSourceItem().getParameters(), null, state.loader, maxRows, new DataLayerSuccessBlock() { @Override public void invoke()
                                {
                                    state.retainer.stopRetainingObject(state.client);
                                    state.handler.invoke();
                                }}, new DataLayerErrorBlock() { @Override public void invoke(ReportPlusError error)
                                {
                                    state.retainer.stopRetainingObject(state.client);
                                    state.errorHandler.invoke(error);
                                }}));
                    }}, state.errorHandler);

                return state.task;
            }
        }, state.errorHandler);
    }

    /**
     * Always reports an error synchronously and returns an empty handle, matching
     * isDistinctSupported returning false.
     */
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request,
        IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        errorHandler.invoke(new ReportPlusError("OData.LoadDistinctValues Not Supported"));
        return new TaskHandle();
    }

    /**
     * Holds verifyConnection's arguments and the service URL for its callbacks.
     */
    class VerifyConnectionState
    {
        public String serviceRootUrl;

        public IDataLayerContext context;
        public ProviderVerifyConnectionRequest request;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * A successful metadata fetch counts as a working connection; the parsed metadata itself is
     * discarded and only handler is called.
     */
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request,
        DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final VerifyConnectionState state = new VerifyConnectionState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        state.serviceRootUrl = (String)state.request.getDataSource().getProperties().getObjectValue("Url");

        // Credentials supplied on the request skip ODataAuthenticationHandler and pass through
        // ProvidersHelper.unwrapEmptyCredentials first; only without them does the handler provide
        // credentials.
        final AuthenticationInfo authInfo = state.request.getAuthenticationInfo();
        if (authInfo != null)
        {
            // Uses getMetadataFromServer, which takes no cache settings, unlike the getMetadata
            // call in ensureMetadata.
            return _metadataParser.getMetadataFromServer(state.context, state.request.getContext(), state.serviceRootUrl,
                state.request.getDataSource(), ProvidersHelper.unwrapEmptyCredentials(authInfo), new DataLayerObjectSuccessBlock()
                {
                    @Override
                    public void invoke(Object metadata)
                    {
                        state.handler.invoke();
                    }}, state.errorHandler);
            }

        return ODataAuthenticationHandler.runWithAuthenticationInfo(state.context, state.request.getContext(),
                state.request.getDataSource(), new DataLayerAuthenticatedSuccessBlock()
        {
            @Override
            public TaskHandle invoke(AuthenticationInfo authenticationInfo)
            {
                return _metadataParser.getMetadataFromServer(state.context, state.request.getContext(), state.serviceRootUrl,
                    state.request.getDataSource(), authenticationInfo, new DataLayerObjectSuccessBlock()
                    {
                        @Override
                        public void invoke(Object metadata)
                        {
                            state.handler.invoke();
                        }}, state.errorHandler);
            }
        }, state.errorHandler);
    }

    /**
     * A mutable holder is needed because the anonymous error handler below cannot assign a local
     * variable of the enclosing method.
     */
    static class GetJSONClientState
    {
        public ReportPlusError processingError;
    }

    /**
     * Returns a configured client, or null after calling errorHandler once for an unknown type, an
     * unknown function import or a processing error.
     */
    private static ODataJSONClient getJSONClient(String baseUrl, String entityUrl, String entityQualifiedName,
        String functionQName, AuthenticationInfo credentials, ODataServiceMetadata metadata, ArrayList<Field> filters,
        EntitiesQuery customQuery, ArrayList<Field> selectedFields, NativeTypedDictionary dsiParameters,
        ODataJSONOpenTypeAnalyzer openTypeAnalyzer, boolean preemptiveAuthentication,
        IDataLayerContext dataLayerContext, RequestContext requestContext, DataLayerErrorBlock errorHandler)
    {
        GetJSONClientState state = new GetJSONClientState();

        ODataBaseType entityType = metadata.getType(entityQualifiedName);
        if (entityType == null)
        {
            errorHandler.invoke(new ReportPlusError("Invalid OData entity or complex type: " + entityQualifiedName));
            return null;
        }

        ODataFunctionImport functionImport = null;
        // A function import is optional; when named, it must exist in the default entity
        // container.
        if (functionQName != null)
        {
            functionImport = metadata.getDefaultEntityContainer().getFunctionImport(functionQName);
            if (functionImport == null)
            {
                errorHandler.invoke(new ReportPlusError("Invalid OData function import: " + functionQName));
                return null;
            }
        }

        // The processing handler only records errors, so if both filter and function-import
        // processing fail, the later error overwrites the earlier one and only that one is
        // reported.
        state.processingError = null;
        DataLayerErrorBlock processingErrorHandler = new DataLayerErrorBlock() { @Override public void invoke(ReportPlusError error)
        {
            state.processingError = error;
        }};

        // Filter, query and parameter-name builders are chosen by the metadata version: V3 for
        // version 3 services, V4 for all others.
        ODataFilterBuilder filterBuilder = createFilterBuilder(metadata, dataLayerContext, requestContext);
        filterBuilder.processFilters(filters, processingErrorHandler);

        ODataQueryBuilder queryBuilder = createQueryBuilder(metadata);
        queryBuilder.processQuery(entityType, selectedFields, customQuery);

        if (functionImport != null)
        {
            // Processing a function import can replace the entity URL used by the client.
            entityUrl = queryBuilder.processFunctionImport(entityUrl, functionImport, dsiParameters, processingErrorHandler);
        }

        // Errors gathered during filter and function-import processing are reported here, once,
        // before any client is built.
        if (state.processingError != null)
        {
            errorHandler.invoke(state.processingError);
            return null;
        }

        ODataJSONClient client;
        // Query parameters from the query builder are passed in both branches below.
        HashMap queryParameters = queryBuilder.getQueryParameters();
        ODataParameterNameResolver parameterNameResolver = createParameterNameResolver(metadata);
        ODataPagingStrategy pagingStrategy = createPagingStrategy(parameterNameResolver, metadata);

        // Open-type sampling: select, expand and filter values are null and a plain
        // JSONPropertiesMapping is used, so the rows are requested without projection or
        // filtering.
        if (openTypeAnalyzer != null)
        {
            client = new ODataJSONClient(baseUrl, entityUrl, parameterNameResolver, null, null, null,
                queryParameters, openTypeAnalyzer, pagingStrategy, DEFAULT_PAGE_SIZE, preemptiveAuthentication);
            client.setPropertiesMapping(new JSONPropertiesMapping());
        }
        else
        {
            // Normal loading uses the built select, expand and filter values and the query
            // builder's property mapping.
            String selectValue = queryBuilder.getSelectValue();
            String expandValue = queryBuilder.getExpandValue();
            String filterValue = filterBuilder.getFilterValue();
            client = new ODataJSONClient(baseUrl, entityUrl, parameterNameResolver, selectValue, expandValue, filterValue,
                queryParameters, null, pagingStrategy, DEFAULT_PAGE_SIZE, preemptiveAuthentication);
            client.setPropertiesMapping(queryBuilder.getPropertiesMapping());
        }

        // Credentials are set after construction in both branches.
        client.setCredentials(credentials);

        return client;
    }

    private static ODataParameterNameResolver createParameterNameResolver(ODataServiceMetadata metadata)
    {
        if (metadata.getIsVersion3())
        {
            return new ODataParameterNameResolverV3();
        }
        else
        {
            return new ODataParameterNameResolverV4();
        }
    }

    private static ODataFilterBuilder createFilterBuilder(ODataServiceMetadata metadata,
        IDataLayerContext dataLayerContext, RequestContext requestContext)
    {
        if (metadata.getIsVersion3())
        {
            return new ODataFilterBuilderV3(dataLayerContext, requestContext);
        }
        else
        {
            return new ODataFilterBuilderV4(dataLayerContext, requestContext);
        }
    }

    private static ODataQueryBuilder createQueryBuilder(ODataServiceMetadata metadata)
    {
        if (metadata.getIsVersion3())
        {
            return new ODataQueryBuilderV3(metadata);
        }
        else
        {
            return new ODataQueryBuilderV4(metadata);
        }
    }

    /**
     * Every client gets a top-based paging strategy; only the version flag differs between
     * services.
     */
    private static ODataPagingStrategy createPagingStrategy(ODataParameterNameResolver parameterNameResolver, ODataServiceMetadata metadata)
    {
        return new ODataPagingTopStrategy(parameterNameResolver, metadata.getIsVersion3());
    }
}
