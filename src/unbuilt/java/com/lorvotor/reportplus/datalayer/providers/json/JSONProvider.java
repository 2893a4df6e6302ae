/*
 * Serves JSON as a data source in three ways: it guesses table layouts in a JSON document, loads
 * rows for a chosen layout, and lets a caller browse the document as a tree. For the layout
 * guesses, getSchema and getChildren push-parse the JSON into a JSONTabularDataFinder and turn its
 * suggestions into schemas or metadata items. Each layout is stored as a "config" entry on the
 * item's parameters. loadData reads that entry and streams rows through a JSONFlattener into an
 * IDataLoader. The tree API (getJSONRootNode, loadJSONChildNodes) parses the JSON once into a
 * dataset of tree-node rows, registers that dataset in the data cache, and then queries one node's
 * children at a time. Each async method puts its inputs into a small state object that its
 * anonymous callbacks capture, and it returns a TaskHandle whose cancel block stops the parse
 * through a CancellationSignal and stops any nested task.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.CancellationSignal;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.ErrorBlock;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.JsonPushParser;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.RQCredentials;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerCachedDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerPropertyDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerValueDescriptorListSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IFileDataProvider;
import com.lorvotor.reportplus.datalayer.IJSONProvider;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.LoadJSONNodesRequest;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderBaseRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.ResourceManager;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.GroupMetadata;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataIcon;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParameterValuesRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderParametersRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.ResourceItemMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.CacheKeyGenerator;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONDataType;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONPathBuilder;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONToDatasetEventHandler;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONTreeNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class JSONProvider
    extends BaseDataProvider
    implements IMetadataProvider, IFileDataProvider, IJSONProvider
{
    /**
     * Logger named after the provider; in this class it is used only when a cached tree dataset
     * fails to load and the JSON is fetched and parsed again.
     */
    private static  ILogger logger = LoggerFactory.getInstance().getLogger("JSONProvider");

    /**
     * Returned by getProviderId, stamped on the data source built by dataSource(), and localized
     * into the display name in getProviderMetadata.
     */
    public static String PROVIDER_ID = "JSON";
    /**
     * Id of the data source that dataSource() builds; getChildren and getFromResource assign it to
     * the items they create, so those items point at this provider's own data source rather than
     * at the source of the underlying resource.
     */
    private static String DATASOURCE_ID = "__JSON";
    @Override
    public String getProviderKey()
    {
        return ProviderKeys.jsonProviderKey;
    }

    /**
     * Builds a new DataSource on each call that pairs DATASOURCE_ID with PROVIDER_ID; getChildren
     * and getFromResource attach it to the metadata items they return.
     */
    public static DataSource dataSource()
    {
        DataSource ds = new DataSource();
        ds.setId(DATASOURCE_ID);
        ds.setProvider(PROVIDER_ID);
        return ds;
    }

    /**
     * Shared by every loadJsonFromResource call on this instance; processJSONFile creates its own
     * ResourceManager for each load instead.
     */
    private ResourceManager resourceManager = new ResourceManager();
    @Override
    public IMetadataProvider getMetadataProvider()
    {
        // The provider is its own metadata provider: getRoot, getChildren, getFromResource and the
        // other metadata methods below are implemented on this class.
        return this;
    }

    @Override
    public String getProviderId()
    {
        return PROVIDER_ID;
    }
    @Override
    public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Passes null to the handler, before this method returns, so no cache key is derived from
        // the data source's authentication.
        handler.invoke(null);
    }
    @Override
    public ArrayList<String>  getSupportedContentTypes()
    {
        // Returns a new single-entry list on each call, so callers may modify it without affecting
        // later calls.
        ArrayList<String> list = new ArrayList<>();
        list.add("application/json");
        return list;
    }
    @Override
    protected boolean supportAnonymousAuthentication(IDataLayerContext context, BaseDataSource ds)
    {
        // Anonymous access is accepted; getProviderMetadata advertises the same through
        // setIsAnonymousAuthenticationSupported(true).
        return true;
    }
    @Override
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        // This check, and the distinct-value and filter checks below, all return false for every
        // data source, item and field; loadDistinctValues also returns null.
        return false;
    }
    @Override
    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field)
    {
        return false;
    }
    @Override
    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        return false;
    }
    @Override
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
    {
        return false;
    }

    ///region getSchema
    class GetSchemaState
    {
        /**
         * Holds the item, finder and callbacks that the anonymous finish handler in getSchema
         * reads after the asynchronous parse completes.
         */
        public BaseDataSourceItem dsItem;
        public JSONTabularDataFinder finder;
        public DataLayerSchemaSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Returns the table columns for a JSON item. If the item's parameters already hold a "config"
     * entry, the columns are built from it before this method returns, and an empty TaskHandle is
     * returned without loading anything. Otherwise the JSON is push-parsed into a
     * JSONTabularDataFinder, from the item's resource item if it has one or else from the data
     * source URL. The finder's best guess is then written back as the item's "config" so later
     * calls take the fast path.
     */
    @Override
    public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetSchemaState state = new GetSchemaState();
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.dsItem = request.getDataSourceItem();            
        // A config already stored on the item, either by an earlier call to this method or by
        // getChildren, skips the parse entirely.
        if (state.dsItem.getParameters().containsKey("config"))
        {
            // The stored config is a raw HashMap, which TabularDataSourceConfig wraps in order to
            // derive the columns.
            state.handler.invoke(new TabularDataSourceConfig( (HashMap)state.dsItem.getParameters().getObjectValue("config")).getTableSchemaColumns());
            return new TaskHandle();
        }        
        // The finder is the push-parser event handler for both load paths, so it takes in the
        // whole document before the finish handler asks it for a guess.
        state.finder = new JSONTabularDataFinder();
        DataLayerSuccessBlock finishHandler = new DataLayerSuccessBlock()
        {
            @Override
            public void invoke()
            {
                // Called only after the parse has reported success; a null guess means the finder
                // found no table-shaped region in the document.
                HashMap bestGuess = state.finder.makeBestGuess();
                if (bestGuess == null)
                {
                    state.errorHandler.invoke(new ReportPlusError("The analysis of the json field did not recognise a valid schema."));
                }
                else
                {                    
                    // Storing the guess on the item is what later lets loadData (through
                    // getConfiguration) and repeat getSchema calls reuse it without parsing again.
                    state.dsItem.getParameters().setObjectValue("config", bestGuess);
                    state.handler.invoke(new TabularDataSourceConfig(bestGuess).getTableSchemaColumns());
                }
            }
        };
        // A resource item takes precedence; the URL in the data source's properties is used only
        // when the item has none.
        BaseDataSourceItem resourceItem = state.dsItem.getResourceItem();
        if (resourceItem != null)
            return loadJsonFromResource(context, request, resourceItem, state.finder, finishHandler, state.errorHandler);
        return loadJsonFromUrl(context, request, state.finder, finishHandler, state.errorHandler);
    }
    
    class LoadJsonFromResourceState
    {
        /**
         * The signal and resource task are kept together so the cancel block of the returned
         * handle can stop both the parse and the download.
         */
        public CancellationSignal cancellationSignal;
        public TaskHandle resourceTask;
        public ProviderBaseRequest request;
        public JsonPushEventHandler jsonEventHandler;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Loads the bytes of a resource item and push-parses them into the given event handler. The
     * resource's data source is found in the request context; loading goes through the shared
     * ResourceManager with the request's cache settings. The success handler runs only when the
     * parse returns true, after the parse time has been recorded as a metric. The returned handle
     * cancels both the parse and the resource task.
     */
    private TaskHandle loadJsonFromResource(IDataLayerContext context, final ProviderBaseRequest request, BaseDataSourceItem resourceItem, JsonPushEventHandler jsonEventHandler, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadJsonFromResourceState state = new LoadJsonFromResourceState();
        state.request = request;
        state.jsonEventHandler = jsonEventHandler;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // The data source is looked up by the resource item's data source id within the request
        // context, so that context must already contain it; getChildren adds it for this reason.
        BaseDataSource resourceDataSource = DashboardModelUtils.getDataSource(resourceItem, state.request.getRequestContext());
        if (resourceDataSource == null)
        {
            // A missing data source is reported through errorHandler at once, and a no-op handle
            // is returned because nothing was started.
            state.errorHandler.invoke(new ReportPlusError("DataSource not found: " + resourceItem.getDataSourceId()));
            return new TaskHandle();
        }
        ProviderResourceRequest resourceRequest = new ProviderResourceRequest(state.request.getRequestContext(), null, resourceDataSource, resourceItem, state.request.getCacheSettings());
        // Created before loadResource so that the parse inside the callback and the cancel block
        // of the returned handle share the same signal.
        state.cancellationSignal = new CancellationSignal();
        state.resourceTask = resourceManager.loadResource(context, resourceRequest, new DataLayerResourceSuccessBlock()
        {
            @Override
            public void invoke(ResourceInfo resourceInfo, InputStream streamOrFilePath)
            {
                // Start time for the JSONParseTime metric, which covers only the parse and not the
                // download.
                final long startTime = NativeDateUtility.getCurrentTime();
                // parse2 takes the cancellation signal, so cancelling the returned handle can stop
                // a parse that is already running; parser errors are converted to ReportPlusError
                // and passed to errorHandler.
                boolean result = JsonPushParser.parse2(streamOrFilePath, state.jsonEventHandler, new ErrorBlock()
                {
                    @Override
                    public void invoke(CPError cloudError)
                    {
                        state.errorHandler.invoke(ReportPlusError.createError(cloudError));
                    }
                
            },
                        state.cancellationSignal);
                // When parse2 returns false the success handler is skipped; failure is reported
                // only through the error block above, if at all.
                if (result)
                {
                    // Records the elapsed milliseconds in the request's execution info under
                    // "JSONParseTime".
                    state.request.getRequestContext().getExecutionInfo().addMetric("JSONParseTime", NativeDateUtility.getElapsedMilliseconds(startTime));
                    state.handler.invoke();
                }
            }            
        }, state.errorHandler);        
        // Cancelling stops the parse through the shared signal and, when loadResource returned a
        // task, that resource load as well.
        return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.cancellationSignal.cancel();
                if (state.resourceTask != null)
                    state.resourceTask.cancel();
            }
        });
    }
    /**
     * Fetches the JSON for getSchema and getChildren over HTTP and streams it into the finder. The
     * data source is found among the request's data sources by the item's data source id. The
     * request runs with that data source's authentication info.
     */
    private TaskHandle loadJsonFromUrl(IDataLayerContext context, ProviderSchemaRequest request, final JSONTabularDataFinder finder, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        BaseDataSource ds = DashboardModelUtils.getDataSource(request.getDataSources(), request.getDataSourceItem().getDataSourceId());
        // The URL comes from the "config" entry of the data source's properties, not from the
        // item's parameters where the table layout is stored.
        final TabularDataSourceConfig config = tabularDataSourceConfig(ds.getProperties());
        // The data source's credentials are sent, as loadDataFromUrl sends them.
        return ProvidersHelper.runWithAuthenticationInfo(context, request.getRequestContext(), ds, false,
                new DataLayerAuthenticatedSuccessBlock() {
                    @Override
                    public TaskHandle invoke(AuthenticationInfo authInfo) {
                        RQCredentials credentials = null;
                        // instanceof is false for null, so anonymous or non-credential auth info
                        // leaves credentials null and the GET is sent without them.
                        if (authInfo instanceof AuthenticationCredentials) {
                            AuthenticationCredentials authCredentials = (AuthenticationCredentials) authInfo;
                            credentials = new RQCredentials(authCredentials.getUser(), authCredentials.getPassword(), authCredentials.getDomain());
                        }
                        // The finder is passed as the stream-parse event handler, so the finish
                        // handler runs only after the whole response body has been pushed through
                        // it.
                        return startJSONLoad(config.getServiceURL(), finder, credentials, handler, errorHandler);
                    }
                }, errorHandler);
    }
    ///endregion getSchema



    class LoadDataState
    {
        /**
         * Assigned only after the flattener is built; appendRow's error callback reads it later to
         * cancel whichever load is in progress.
         */
        public TaskHandle loadTaskHandle;
        public IDataLoader loader;
        public DataLayerSuccessBlock handlerOrig;
        public DataLayerErrorBlock errorHandler;
    }    
    /**
     * Loads the rows of a JSON item into an IDataLoader. The table layout is read from the item's
     * "config" parameter and turned into a schema for loader.prepare, which returns the row object
     * that the JSONFlattener fills. Each completed row is appended, flush is triggered by the
     * flattener, and at the end loader.finished runs before the caller's handler. The source is
     * chosen in this order: the item's resource item, then the URL in the data source's
     * properties, then a "test_stream" InputStream property. If none is present, an error is
     * reported and null is returned.
     */
    @Override
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handlerOrig, DataLayerErrorBlock errorHandler)
    {
        final LoadDataState state = new LoadDataState();
        state.loader = loader;
        state.handlerOrig = handlerOrig;
        state.errorHandler = errorHandler;
        TabularDataSourceConfig tdsConfig = getConfiguration(request);
        // A null row means preparing the loader failed; the method then returns null without
        // starting any load.
        IDataRow loaderRow = loadMetadata(context, state.loader, tdsConfig, state.errorHandler);
        if (loaderRow == null)
            return null;
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Cleared here so that the append-failure callback cancels a load only after this field
        // has been assigned further down.
        state.loadTaskHandle = null;
        // The first block runs for each row the flattener completes and appends it to the loader;
        // the second block runs when the flattener asks for buffered rows to be flushed.
        JSONFlattener jsonFlattener = new JSONFlattener(tdsConfig, loaderRow, new ExecutionBlock()
        {
            @Override
            public void invoke()
            {
                // If appending fails, the running load is cancelled so parsing stops, and the
                // error goes to the caller.
                state.loader.appendRow(new DataLayerErrorBlock()
                {
                    @Override
                    public void invoke(ReportPlusError e)
                    {
                        if (state.loadTaskHandle != null)
                            state.loadTaskHandle.cancel();
                        state.errorHandler.invoke(e);
                    }
                });
            }

        }, new ExecutionBlock()
        {
            @Override
            public void invoke()
            {
                state.loader.flush();
            }
        });
        // Wraps the caller's handler so that the loader is finished first; when finished returns
        // false, the caller's success handler is not invoked.
        DataLayerSuccessBlock handler = new DataLayerSuccessBlock()
        {
            @Override
            public void invoke()
            {                
                boolean result = state.loader.finished(false, state.errorHandler);
                if (!result)
                    return;
                state.handlerOrig.invoke();                        
            }          
        };
        // Resource items are checked first, as in getSchema, so an item created by getChildren or
        // getFromResource reads its resource rather than a URL.
        BaseDataSourceItem resourceItem = request.getDataSourceItem().getResourceItem();
        if (resourceItem != null)
        {
            state.loadTaskHandle = loadJsonFromResource(context, request, resourceItem, jsonFlattener, handler, state.errorHandler);
            return state.loadTaskHandle;
        }
        // A URL is read only when there is no resource item, from the "config" entry of the data
        // source's properties.
        String url = tabularDataSourceConfig(request.getDataSource().getProperties()).getServiceURL();
        if (url != null)
        {
            state.loadTaskHandle = loadDataFromUrl(context, request, url, jsonFlattener, handler, state.errorHandler);
            return state.loadTaskHandle;
        }
        else
        {
            // The "test_stream" property holds an InputStream object directly and is used only
            // when no URL is configured.
            InputStream stream = (InputStream)request.getDataSource().getProperties().getObjectValue("test_stream");
            if (stream != null)
            {
                state.loadTaskHandle = loadDataFromTestStream(context, request, stream, jsonFlattener, handler, state.errorHandler);
                return state.loadTaskHandle;
            }
        }
        // Reached when the item has no resource item, the data source has no URL and there is no
        // test stream.
        state.errorHandler.invoke(new ReportPlusError("No json source set"));
        return null;
    }
    
    /**
     * Reads the table layout from the item's "config" parameter, which getSchema or getChildren
     * stored there.
     */
    private TabularDataSourceConfig getConfiguration(ProviderDataRequest request)
    {
        return tabularDataSourceConfig(request.getDataSourceItem().getParameters());
    }

    /**
     * Wraps the "config" entry of any parameter dictionary; it is used both for item parameters
     * (the layout) and for data source properties (the service URL).
     */
    private static TabularDataSourceConfig tabularDataSourceConfig(NativeTypedDictionary parameters)
    {
        return new TabularDataSourceConfig((HashMap)parameters.getObjectValue("config"));
    }

    /**
     * Converts the configured columns into the loader's schema; prepare returns the row that the
     * flattener fills, or null when preparation fails.
     */
    private IDataRow loadMetadata(IDataLayerContext context, IDataLoader loader, TabularDataSourceConfig tdsConfig, DataLayerErrorBlock errorHandler)
    {
        ArrayList<TableSchemaColumn> schema = tdsConfig.getTableSchemaColumns();
        return loader.prepare(schema, context, errorHandler);
    }

    class LoadDataFromTestStreamState
    {
        /**
         * Captured by the executor callback, which parses on a background task.
         */
        public InputStream stream;
        public JSONFlattener jsonFlattener;
        public DataLayerSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Parses a stream taken directly from the data source's properties, on the context's task
     * executor. It uses parse, which takes no cancellation signal. The returned TaskHandle carries
     * no cancel block, unlike the handles from the resource and URL paths.
     */
    private TaskHandle loadDataFromTestStream(IDataLayerContext context, ProviderDataRequest request, InputStream stream, JSONFlattener jsonFlattener, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        final LoadDataFromTestStreamState state = new LoadDataFromTestStreamState();
        state.stream = stream;
        state.jsonFlattener = jsonFlattener;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                boolean result = JsonPushParser.parse(state.stream, state.jsonFlattener, new ErrorBlock()
                {
                    @Override
                    public void invoke(CPError cloudError)
                    {
                        state.errorHandler.invoke(ReportPlusError.createError(cloudError));
                    }
                });
                // The success handler, which finishes the loader, runs only when the parse
                // succeeds; parse errors go through the error block above.
                if (result)
                    state.successHandler.invoke();
            }
        }, state.errorHandler);
        return new TaskHandle();
    }
    class LoadDataFromUrlState
    {
        public String url;
        public JSONFlattener jsonFlattener;
        public DataLayerSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Same flow as loadJsonFromUrl, but the URL is given by the caller and the event handler is
     * the row flattener; the data source's authentication info is resolved first.
     */
    private TaskHandle loadDataFromUrl(IDataLayerContext context, ProviderDataRequest request, String url, final JSONFlattener jsonFlattener, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        final LoadDataFromUrlState state = new LoadDataFromUrlState();
        state.url = url;
        state.jsonFlattener = jsonFlattener;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;
        return ProvidersHelper.runWithAuthenticationInfo(context, request.getRequestContext(), request.getDataSource(), false,
                new DataLayerAuthenticatedSuccessBlock() {
                    @Override
                    public TaskHandle invoke(AuthenticationInfo authInfo) {
                        RQCredentials credentials = null;
                        // Only credential-type auth info yields RQCredentials; otherwise the
                        // request carries no credentials.
                        if (authInfo != null && (authInfo instanceof AuthenticationCredentials)) {
                            AuthenticationCredentials authCredentials = (AuthenticationCredentials) authInfo;
                            credentials = new RQCredentials(authCredentials.getUser(), authCredentials.getPassword(), authCredentials.getDomain());
                        }
                        return startJSONLoad(state.url, state.jsonFlattener, credentials, state.successHandler, state.errorHandler);
                    }
                }, state.errorHandler);
    }
    class StartJSONLoadState
    {
        /**
         * Holds the executing request so the cancel block of the returned handle can reach it.
         */
        public Request r;
        public DataLayerSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Issues an HTTP GET for the URL and stream-parses the JSON body into the given event handler
     * as it arrives. buildAndExecute starts the request. The success handler ignores the response
     * object because the data has already been pushed into the event handler. The returned handle
     * cancels the HTTP request.
     */
    private TaskHandle startJSONLoad(String url, final JsonPushEventHandler parseEventHandler, RQCredentials credentials, DataLayerSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {   
        final StartJSONLoadState state = new StartJSONLoadState();
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;        
        state.r = 
            HttpRequestBuilder.create()
            .setURL(url)
            .setHttpMethod(SessionHTTPMethod.GET)            
            .setCredentials(credentials)
            .expectJSONAndStreamParse(parseEventHandler)
            .setSuccessHandler(new ObjectBlock()
            {                
                @Override
                public void invoke(Object o)
                {
                    // The response object is not used; every value reached the event handler
                    // during the stream parse.
                    state.successHandler.invoke();
                }
            })
            .setErrorHandler(new CloudErrorBlock()
            {                
                @Override
                public void invoke(CloudError ce)
                {                    
                    // Only the message of the CloudError is carried into the ReportPlusError.
                    state.errorHandler .invoke(new ReportPlusError(ce.getErrorMessage()));
                }
            })
            .buildAndExecute();
        return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.r.cancel();
            }
        });
    }
    
    /**
     * Distinct values are not supported: this returns null and calls neither handler, consistent
     * with isDistinctSupported returning false.
     */
    @Override
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return null;
    }

    ///region verifyConnection
    @Override
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return null;
    }
    ///endregion verifyConnection

    ///region getProviderMetadata
    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context)
    {
        ProviderMetadata metadata = new ProviderMetadata();
        metadata.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId())  );
        metadata.setGroupId("GROUP-DATASTORES");
        metadata.setId(getProviderId());
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIsAnonymousAuthenticationSupported(true);
        return metadata;
    }
    ///endregion getProviderMetadata

    ///region getAdditionalMetadataItems
    class GetAdditionalMetadataItemsState
    {
        public DataLayerMetadataItemListSuccessBlock handler;
    }
    @Override
    public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Reports an empty list of extra metadata items, delivered through the task executor
        // rather than before this method returns.
        final GetAdditionalMetadataItemsState state = new GetAdditionalMetadataItemsState();
        state.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.handler.invoke(new ArrayList<MetadataItem>());
            }
        }, errorHandler);
        return new TaskHandle();
    }
    ///endregion getAdditionalMetadataItems

    ///region getRoot
    @Override
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request)
    {
        DataSourceItem item = new DataSourceItem();
        item.setDataSourceId(request.getDataSource().getId());
        item.setHasTabularData(true);
        MetadataItem root = new MetadataItem();
        root.setDataSource(request.getDataSource());
        root.setDataSourceItem(item);
        root.setHasData(true);
        root.setIconId("METADATA-ITEM-TYPE-DATASOURCE");
        root.setId(request.getDataSource().getId());
        return root;
    }
    ///endregion getRoot

    ///region getChildren
    class GetChildrenState
    {
        public JSONTabularDataFinder finder;
        public MetadataProviderChildrenRequest request;
        public DataLayerMetadataItemListSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Lists the candidate tables found in the parent item's JSON as metadata items. The document
     * is parsed into a JSONTabularDataFinder, from the parent's resource item if it has one or
     * else from the data source URL, and each sorted suggestion becomes one non-container item.
     * Each item carries its layout as a "config" parameter, so selecting it needs no further
     * analysis.
     */
    @Override
    public TaskHandle getChildren(IDataLayerContext context, final MetadataProviderChildrenRequest request, DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetChildrenState state = new GetChildrenState();
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;    
        state.finder = new JSONTabularDataFinder();
        DataLayerSuccessBlock finishHandler = new DataLayerSuccessBlock()
        {
            @Override
            public void invoke()
            {
                // A null result is reported as an error; an empty list produces an empty result
                // for the handler.
                ArrayList suggestions = state.finder.sortedConfigurations();
                if (suggestions == null)
                {
                    state.errorHandler.invoke(new ReportPlusError("The analysis of the json field did not recognise a valid schema."));
                }
                else
                {
                    ArrayList<MetadataItem> result = new ArrayList<MetadataItem>();
                    for (int i = 0; i < suggestions.size(); i++)
                    {                        
                        // Each suggestion is a map whose "configuration" entry holds the table
                        // layout and whose "rowCount" entry holds an Integer row count.
                        HashMap suggestion = (HashMap)suggestions.get(i);

                        DataSourceItem dsItem = new DataSourceItem();
                        // The id is the parent id followed by ".", then "." and the key for each
                        // column. For example, parent "p" with columns "a" and "b" gives "p..a.b";
                        // with a null parent id it gives ".a.b".
                        StringBuilder idBuilder = new StringBuilder();
                        if (state.request.getParentItem().getId() != null) {
                            idBuilder.append(state.request.getParentItem().getId());
                            idBuilder.append(".");
                        }
                        // Column keys joined with ", " become the item description; for the
                        // example above that is "a, b".
                        StringBuilder columnsDescriptionBuilder = new StringBuilder();
                        TabularDataSourceConfig tabularDsConfig = new TabularDataSourceConfig((HashMap)suggestion.get("configuration"));
                        ArrayList columnsConfig = tabularDsConfig.getColumnsConfig();
                        int rowCount = ((Integer)suggestion.get("rowCount")).intValue();
                        int colCount  = columnsConfig.size();
                        for (int j = 0; j < colCount; j++) {
                            JSONMetadataEntry colInfo = (JSONMetadataEntry)columnsConfig.get(j);
                            if (j > 0)
                                columnsDescriptionBuilder.append(", ");
                            columnsDescriptionBuilder.append(colInfo.getKey());
                            idBuilder.append(".");
                            idBuilder.append(colInfo.getKey());
                        }
                        String title = tabularDsConfig.getSuggestedTitle();
                        // Suggestions without a title are named by their position in the sorted
                        // list, such as "SUGGESTION 0".
                        if (title == null)
                            title = "SUGGESTION " + i;
                        dsItem.setId(NativeDataLayerUtility.getStringFromBuilder(idBuilder));
                        dsItem.setHasAsset(false);
                        dsItem.setHasTabularData(true);
                        dsItem.setTitle(title);
                        // The parent's resource item is carried over so that getSchema and
                        // loadData on this item read the same resource.
                        dsItem.setResourceItem(state.request.getParentItem().getDataSourceItem().getResourceItem());
                        dsItem.setDataSourceId(DATASOURCE_ID);
                        // The stored layout lets getSchema return columns before it returns and
                        // lets loadData run without another analysis.
                        dsItem.getParameters().setObjectValue("config", suggestion.get("configuration"));

                        MetadataItem metadataItem = new MetadataItem();
                        metadataItem.setDataSource(JSONProvider.dataSource());
                        metadataItem.setDataSourceItem(dsItem);                    
                        metadataItem.setDisplayName(title);
                        metadataItem.setDescription(NativeDataLayerUtility.getStringFromBuilder(columnsDescriptionBuilder));
                        // Row and column counts are exposed as integer properties for callers that
                        // display them.
                        metadataItem.getProperties().setIntValue("rowCount", rowCount);
                        metadataItem.getProperties().setIntValue("colCount", colCount);                    
                        metadataItem.setHasData(dsItem.getHasTabularData());
                        metadataItem.setHasResource(dsItem.getHasAsset());
                        metadataItem.setId(dsItem.getId());
                        metadataItem.setIsContainer(false);
                        metadataItem.setGroupId(JSONProviderModel.tablesGroupId);
                        metadataItem.setIconId(JSONProviderModel.tableItemType);
                        metadataItem.setItemType(JSONProviderModel.tableItemType);

                        result.add(metadataItem);
                    }
                    state.handler.invoke(result);
                }
            }
        };

        // The copied request context gets the request's data source added, so the lookups that
        // loadJsonFromResource and loadJsonFromUrl make by data source id can find it.
        BaseDataSourceItem resourceItem = state.request.getParentItem().getDataSourceItem().getResourceItem();
        RequestContext requestContext = new RequestContext();
        requestContext.copyFromContext(state.request.getContext());
        requestContext.getDataSources().add(state.request.getDataSource());
        if (resourceItem != null)
        {
            // loadJsonFromResource takes a provider request, so one is built around the copied
            // context and the parent's item.
            ProviderDataRequest providerRequest = new ProviderDataRequest(requestContext, null, state.request.getDataSource(), state.request.getParentItem().getDataSourceItem(), state.request.getCacheSettings(), null, null);
            return loadJsonFromResource(context, providerRequest, resourceItem, state.finder, finishHandler, state.errorHandler);
        }
        else
        {
            // loadJsonFromUrl takes a schema request, so one is built around the same copied
            // context.
            ProviderSchemaRequest schemaRequest = new ProviderSchemaRequest(requestContext, state.request.getParentItem().getDataSourceItem(), state.request.getCacheSettings());
            return loadJsonFromUrl(context, schemaRequest, state.finder, finishHandler, state.errorHandler);
        }
    }
    ///endregion getChildren

    ///region getFromResource
    @Override
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler)
    {
        ResourceItemMetadata resourceItemMetadata = request.getResourceItemMetadata();
        if (resourceItemMetadata.getDataSourceItem() == null)
            return resourceItemMetadata;

        BaseDataSourceItem resourceItem = resourceItemMetadata.getDataSourceItem();
        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(resourceItem.getId());
        dsItem.setTitle(resourceItem.getTitle());
        dsItem.setResourceItem(resourceItem);
        dsItem.setDataSourceId(DATASOURCE_ID);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);
        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setDataSource(dataSource());
        metadataItem.setDataSourceItem(dsItem);
        metadataItem.setDisplayName(resourceItemMetadata.getDisplayName());
        metadataItem.setHasData(true);
        metadataItem.setHasResource(false);
        metadataItem.setItemType(resourceItemMetadata.getItemType());
        metadataItem.setIconId(resourceItemMetadata.getIconId());
        return metadataItem;
    }
    ///endregion getFromResource

    ///region getParameters
    class GetParametersState
    {
        public DataLayerPropertyDescriptorListSuccessBlock handler;
    }
    @Override
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // Reports an empty parameter list, delivered through the task executor.
        final GetParametersState state = new GetParametersState();
        state.handler = handler;
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.handler.invoke(new ArrayList<>());
            }
        }, errorHandler);
        return new TaskHandle();
    }
    ///endregion getParameters

    ///region getParameterValues
    @Override
    public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        return null;
    }
    ///endregion getParameterValues

    ///region getGroupInfo
    @Override
    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId)
    {
        return null;
    }
    ///endregion getGroupInfo

    ///region getIcon
    @Override
    public MetadataIcon getIcon(IDataLayerContext context, String iconId)
    {
        return null;
    }
    ///endregion getIcon

    ///region jsonAPI
    class GetJSONRootNodeState
    {
        /**
         * root is kept between the two loads so that the children from the second load can be
         * attached to it.
         */
        public TaskHandle task;
        public String cacheKey;
        public JSONTreeNode root;        
        public IDataLayerContext context;
        public LoadJSONNodesRequest request;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Returns the root node of the JSON tree together with its first page of children. It sets the
     * request's node path to the root path, derives a cache key, and asks the data cache for a
     * stored dataset path. It then loads the root with one retry allowed, and afterwards reads the
     * cache again and loads the root's children without retry. Each nested task is added to the
     * returned handle so that one cancel reaches all of them.
     */
    public TaskHandle getJSONRootNode(IDataLayerContext context, LoadJSONNodesRequest request, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetJSONRootNodeState state = new GetJSONRootNodeState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;
        // The request is changed in place: the children load later in this method uses this node
        // path as its Parent filter.
        state.request.setNodePath(JSONPathBuilder.root().getPath());
        state.task = new TaskHandle();
        // The key is computed from the request's data source, its resource item and the data
        // sources of its context, and the same computation is used in loadJSONChildNodes so both
        // methods share one parsed dataset.
        state.cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(state.context, state.request.getDataSource(), state.request.getResourceItem(), state.request.getContext().getDataSources());
        state.context.getCache().getDataCache().getCachedData(state.cacheKey, null, new DataLayerCachedDataSuccessBlock()
        {            
            @Override
            public void invoke(String datasetPath)
            {                
                TaskHandle loadTask = loadJSONData(state.context, state.cacheKey, datasetPath, true, state.request, true, new DataLayerObjectSuccessBlock()
                {                    
                    @Override
                    public void invoke(Object result)
                    {
                        state.root = (JSONTreeNode)result;
                        // The cache is read again because the first load may have just parsed the
                        // JSON and registered a new dataset path under this key.
                        state.context.getCache().getDataCache().getCachedData(state.cacheKey, null, new DataLayerCachedDataSuccessBlock()
                        {                            
                            @Override
                            public void invoke(String datasetPathUpdated)
                            {                                
                                // Retry is off here, so if the children query fails the error goes
                                // straight to the caller instead of triggering another parse.
                                TaskHandle loadChildrenTask = loadJSONData(state.context, state.cacheKey, datasetPathUpdated, false, state.request, false, new DataLayerObjectSuccessBlock()
                                {                                    
                                    @Override
                                    public void invoke(Object children)
                                    {
                                        state.root.addChildren((ArrayList)children);
                                        state.handler.invoke(state.root);
                                    }
                                }, state.errorHandler);
                                state.task.addInternalTask(loadChildrenTask);
                            }
                        }, state.errorHandler);
                    }
                }, state.errorHandler);
                // Added after the method has already returned state.task, so a cancel is forwarded
                // to work started from this callback.
                state.task.addInternalTask(loadTask);
            }
        }, state.errorHandler);
        return state.task;
    }
    class LoadJSONChildNodesState
    {
        public TaskHandle task;
        public String cacheKey;
        public IDataLayerContext context;
        public LoadJSONNodesRequest request;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Loads one page of children for the node path in the request, starting at its start index and
     * limited by its maximum count. It shares the cache key scheme of getJSONRootNode and allows
     * one retry if the cached dataset fails.
     */
    public TaskHandle loadJSONChildNodes(IDataLayerContext context, LoadJSONNodesRequest request, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadJSONChildNodesState state = new LoadJSONChildNodesState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.task = new TaskHandle();
        state.cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(state.context, state.request.getDataSource(), state.request.getResourceItem(), state.request.getContext().getDataSources());
        state.context.getCache().getDataCache().getCachedData(state.cacheKey, null, new DataLayerCachedDataSuccessBlock()
        {                
            @Override
            public void invoke(String datasetPath)
            {
                TaskHandle loadTask = loadJSONData(state.context, state.cacheKey, datasetPath, false, state.request, true,  state.handler, state.errorHandler);
                state.task.addInternalTask(loadTask);
            }
        }, state.errorHandler);
        return state.task;
    }
    class LoadJSONDataState
    {
        /**
         * th is the handle for the cached-dataset path and task is the handle for the
         * fetch-and-parse path; only one of them is used per call.
         */
        public TaskHandle th;
        public TaskHandle task;
        public IDataLayerContext context;
        public String cacheKey;
        public boolean loadRoot;
        public LoadJSONNodesRequest request;
        public boolean allowRetry;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Queries tree nodes from a parsed dataset. With a non-null dataset path it queries that
     * dataset; if the query fails and retry is allowed, it logs the failure and calls itself with
     * a null path and retry off, so it re-fetches at most once. With a null path it requires a
     * resource item, downloads the resource, parses it into a new dataset registered in the cache,
     * and then queries that dataset.
     */
    private TaskHandle loadJSONData(IDataLayerContext context, String cacheKey, String datasetPath, boolean loadRoot, LoadJSONNodesRequest request, boolean allowRetry, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadJSONDataState state = new LoadJSONDataState();
        state.context = context;
        state.cacheKey = cacheKey;
        state.loadRoot = loadRoot;
        state.request = request;
        state.allowRetry = allowRetry;
        state.handler = handler;
        state.errorHandler = errorHandler;        
        if (datasetPath != null)
        {
            state.th = new TaskHandle();
            TaskHandle firstTH = loadJSONNodesData(state.context, state.request.getContext(), datasetPath, state.loadRoot, state.request.getNodePath(), state.request.getStartChildIndex(), state.request.getMaxChildsToLoad(), state.handler, new DataLayerErrorBlock()
                {
                    @Override
                    public void invoke(ReportPlusError e)
                    {
                        if (state.allowRetry)
                        {
                            logger.info("Failed to load json nodes with cached dataset, will fetch again. Error: {}", e);
                            // Passing false for allowRetry ensures the recursive call cannot start
                            // yet another retry if the fresh dataset also fails.
                            TaskHandle secondTH = loadJSONData(state.context, state.cacheKey, (String)null, state.loadRoot, state.request, false, state.handler, state.errorHandler);
                            state.th.addInternalTask(secondTH);
                        }
                        else
                            state.errorHandler.invoke(e);
                    }
                }
                );
            state.th.addInternalTask(firstTH);
            return state.th;
        }
        else
        {
            // A fresh parse needs a resource item to read from; without one the error is reported
            // and a no-op handle returned.
            if (state.request.getResourceItem() == null)
            {
                state.errorHandler.invoke(new ReportPlusError("A resource item is required"));                          
                return new TaskHandle();
            }        
            // This request uses skip-cache settings regardless of the caller's settings, unlike
            // loadJsonFromResource, which passes the request's own cache settings.
            ProviderResourceRequest resourceRequest = new ProviderResourceRequest(state.request.getContext(), null, state.request.getDataSource(), state.request.getResourceItem(), RequestCacheSettings.createSkipCacheSettings());
            state.task = new TaskHandle();
            TaskHandle parseSaveTask = processJSONFile(state.context, state.request.getContext().getUserContext(), state.cacheKey, new DataLayerObjectSuccessBlock()
            {                                
                @Override
                public void invoke(Object objDatasetPath)
                {
                    // objDatasetPath is the storage path that parseAndSaveJSON registered in the
                    // data cache.
                    TaskHandle loadTask = loadJSONNodesData(state.context, state.request.getContext(), (String)objDatasetPath, state.loadRoot, state.request.getNodePath(), state.request.getStartChildIndex(), state.request.getMaxChildsToLoad(), state.handler, state.errorHandler);
                    state.task.addInternalTask(loadTask);
                }
            }, state.errorHandler, resourceRequest);
            state.task.addInternalTask(parseSaveTask);                    
            return state.task;
        }
    }
    class ProcessJSONFileState
    {
        /**
         * The signal is shared with parseAndSaveJSON so the cancel block of the returned handle
         * can stop a running parse.
         */
        public CancellationSignal cancellationSignal;
        public TaskHandle resourceTask;
        public IDataLayerContext context;
        public IDataLayerUserContext userContext;
        public String cacheKey;
        public DataLayerObjectSuccessBlock  successHandler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Downloads a resource and hands its stream to parseAndSaveJSON, which builds the tree-node
     * dataset. The returned handle cancels both the parse and the resource load.
     */
    private TaskHandle processJSONFile(IDataLayerContext context, IDataLayerUserContext userContext, String cacheKey, DataLayerObjectSuccessBlock  successHandler, DataLayerErrorBlock errorHandler, ProviderResourceRequest request)
    {
        final ProcessJSONFileState state = new ProcessJSONFileState();
        state.context = context;
        state.userContext = userContext;
        state.cacheKey = cacheKey;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;
        state.cancellationSignal = new CancellationSignal();
        state.resourceTask = new TaskHandle();
        state.resourceTask = new ResourceManager().loadResource(state.context, request, new DataLayerResourceSuccessBlock()
        {
            @Override
            public void invoke(ResourceInfo resourceInfo, InputStream streamOrFilePath)
            {
                parseAndSaveJSON(state.context, state.userContext, state.cacheKey, streamOrFilePath, state.successHandler, state.cancellationSignal, state.errorHandler);
            }
        }, state.errorHandler);
        return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.cancellationSignal.cancel();
                if (state.resourceTask != null)
                    state.resourceTask.cancel();
            }
        });
    }
    class ParseAndSaveJSONState
    {
        /**
         * error is set by the parser's error block and reported only after parse2 returns.
         */
        public IDbDatasetStorage loader;        
        public ReportPlusError error;
        public DataLayerObjectSuccessBlock successHandler;
    }
    /**
     * Parses JSON into new dataset storage that uses the tree-node schema, one row per JSON node,
     * written by JSONToDatasetEventHandler. On success the storage path is added to the data cache
     * under the key, the data is kept, and the path is passed to the success handler. On failure
     * the captured error is reported unless the parse was cancelled.
     */
    private void parseAndSaveJSON(IDataLayerContext context, IDataLayerUserContext userContext, String cacheKey, InputStream streamOrFilePath, DataLayerObjectSuccessBlock successHandler, CancellationSignal userCancellationSignal, DataLayerErrorBlock errorHandler)
    {
        final ParseAndSaveJSONState state = new ParseAndSaveJSONState();
        state.successHandler = successHandler;
        state.loader = context.getDataset().getNewDatasetStorage(JSONTreeNodeDataRow.getJSONTreeNodeSchema(), false, userContext, errorHandler);
        // When storage cannot be created, this method returns without invoking the success
        // handler.
        if (state.loader == null)
            return;
        IDataRow row = state.loader.createRow();
        JSONToDatasetEventHandler jsonParseEventHandler = new JSONToDatasetEventHandler(state.loader, row, errorHandler);        
        // The error is captured rather than reported from inside the parser, so it is reported
        // once after parse2 returns and is not reported for a cancelled parse.
        state.error = null;
        boolean result = JsonPushParser.parse2(streamOrFilePath, jsonParseEventHandler, new ErrorBlock()
                {
                    @Override
                    public void invoke(CPError cloudError)
                    {
                        state.error = ReportPlusError.createError(cloudError);
                    }
                }, 
                userCancellationSignal);
        if (result)
        {
            // keepData and the success callback run only after the cache has accepted the path, so
            // the stored dataset is kept only when it is reachable through the cache key.
            context.getCache().getDataCache().addData(cacheKey, state.loader.getPath(), new DataLayerSuccessBlock()
            {
                @Override
                public void invoke()
                {
                    state.loader.keepData();
                    state.successHandler.invoke(state.loader.getPath());
                }                
            }, errorHandler);            
        }
        else
        {            
            // A null signal counts as not cancelled, so the error is reported; a cancelled parse
            // ends without calling either handler.
            if (userCancellationSignal ==null || !userCancellationSignal.isCancelled())
                errorHandler.invoke(state.error);
        }
    }
    class LoadJSONNodesDataState
    {
        /**
         * Checked by the row processors so that a cancel between the query and the node building
         * stops before any handler is called.
         */
        public CancellationSignal cancellationSignal;
        public boolean getRoot;
        public int startChildNode;
        public DataLayerObjectSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Loads the parsed dataset at the given path and queries either the root row or a page of a
     * node's children. The field list carries the filters: Path equals the root path for the root,
     * or Parent equals nodePath and Index below start+max for children. The result table then goes
     * to processJSONRootData or processJSONChildrenData. The returned handle only sets the
     * cancellation signal.
     */
    private TaskHandle loadJSONNodesData(IDataLayerContext context, RequestContext requestContext, String datasetPath, boolean getRoot, String nodePath, int startChildNode, int maxNodesToLoad, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        final LoadJSONNodesDataState state = new LoadJSONNodesDataState();
        state.getRoot = getRoot;
        state.startChildNode = startChildNode;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;        
        IDbDataset dataset = (IDbDataset)context.getDataset().loadDataset(datasetPath, state.errorHandler);
        // A dataset that cannot be loaded yields a no-op handle; the error handler was passed to
        // loadDataset, and loadJSONData's retry path relies on that handler to re-fetch.
        if (dataset == null)
            return new TaskHandle();
        // A children query needs a node path, because it is used as the Parent filter; the root
        // query filters on the root path instead.
        if (!state.getRoot && nodePath == null)
        {
            state.errorHandler.invoke(new ReportPlusError("Node path is needed to load children nodes."));
            return new TaskHandle();
        }
        state.cancellationSignal = new CancellationSignal();
        ArrayList<Field> fieldList = getFieldListWithPathFilter(dataset, nodePath, state.startChildNode, maxNodesToLoad, state.getRoot);
        // The same field list serves as both arguments, so every mirrored field is queried and its
        // filters applied.
        IQuery query = dataset.getQueryGenerator().generateFiltersQuery(fieldList, fieldList, context, requestContext);
        dataset.runTabularDataQuery(context, requestContext, query, 0, new DataLayerInMemoryTableSuccessBlock()
        {                
            @Override
            public void invoke(InMemoryDataTable nodesData)
            {
                if (state.getRoot)
                    processJSONRootData(nodesData, state.cancellationSignal, state.successHandler, state.errorHandler);
                else
                    processJSONChildrenData(nodesData, state.startChildNode, state.cancellationSignal, state.successHandler, state.errorHandler);
            }
        }, state.errorHandler);
        return new TaskHandle(new DataLayerAsyncBlock()
        {
            public void invoke()
            {
                state.cancellationSignal.cancel();
            }
        });
    }
    /**
     * Builds the JSONTreeNode children of one node from query rows. The query returns children
     * with Index below start+max sorted ascending, and the loop skips the first
     * startChildNodeIndex rows of that result. For example, start 100 and max 50 keep Index below
     * 150 and build nodes from row positions 100 to 149. Containers get only their child count,
     * not their contents. Cancellation stops the loop without calling any handler.
     */
    private void processJSONChildrenData(InMemoryDataTable childrenData, int startChildNodeIndex, CancellationSignal cancellationSignal, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        // A node with no children yields an empty list instead of an error.
        if (childrenData.getRowCount() == 0)
        {
            successHandler.invoke(new ArrayList<JSONTreeNode>());
            return;
        }
        // Children without a key belong to an array, keyed children to a dictionary
        Object objKey = NativeDataLayerUtility.unwrapNull(childrenData.getDataColumn(JSONTreeNodeDataRow.keyIndex).getObjectValue(0));
        // Whether the first row has a key decides the parent kind for the whole page.
        JSONTreeNode parentNode = objKey == null ? JSONTreeNode.arrayNode() : JSONTreeNode.dictionaryNode();
        for(int i = startChildNodeIndex; i < childrenData.getRowCount(); i++)
        {
            if (cancellationSignal.isCancelled())
                return;
            // The data type is stored as a Double and mapped back to a JSONDataType by
            // JSONTreeNodeDataRow.
            JSONDataType jsonType = JSONTreeNodeDataRow.getJSONDataType(((Double)childrenData.getDataColumn(JSONTreeNodeDataRow.dataTypeIndex).getObjectValue(i)));
            objKey = NativeDataLayerUtility.unwrapNull(childrenData.getDataColumn(JSONTreeNodeDataRow.keyIndex).getObjectValue(i));
            String nodeKey = objKey == null ? null : (String)objKey;
            double numValue = 0;
            boolean boolValue = false;
            String stringValue = null;
            int aChildCount = 0;
            int dChildCount = 0;
            switch (jsonType)
            {
                case NUMBER:
                    // Numbers are read from the number-value column and converted to double.
                    numValue = NativeDataLayerUtility.toDouble(childrenData.getDataColumn(JSONTreeNodeDataRow.numberValueIndex).getObjectValue(i));
                    parentNode.addChild(numValue, nodeKey);
                    break;
                case ARRAY:
                    // For arrays only the stored child count is recorded; their children are not
                    // read here and need another loadJSONChildNodes call with their path.
                    aChildCount = NativeDataLayerUtility.toInt(childrenData.getDataColumn(JSONTreeNodeDataRow.childCountIndex).getObjectValue(i), 0);
                    parentNode.addArrayChild(nodeKey, aChildCount);
                    break;
                case BOOLEAN1:
                    // Booleans share the number-value column with numbers and are converted by
                    // toBoolean.
                    boolValue = NativeDataLayerUtility.toBoolean(childrenData.getDataColumn(JSONTreeNodeDataRow.numberValueIndex).getObjectValue(i));
                    parentNode.addChild(boolValue, nodeKey);
                    break;
                case STRING1:
                    // Strings come from their own string-value column.
                    stringValue = (String)childrenData.getDataColumn(JSONTreeNodeDataRow.stringValueIndex).getObjectValue(i);
                    parentNode.addChild(stringValue, nodeKey);
                    break;
                case NULL:
                    parentNode.addChildNull(nodeKey);
                    break;
                case DICTIONARY:
                    // Dictionaries, like arrays, record only their child count, with 0 used when
                    // the column holds no usable value.
                    dChildCount = NativeDataLayerUtility.toInt(childrenData.getDataColumn(JSONTreeNodeDataRow.childCountIndex).getObjectValue(i), 0);
                    parentNode.addDictionaryChild(nodeKey, dChildCount);
                    break;
                // Any other data type is skipped and adds no child.
                default:
                    break;
            }
        }
        successHandler.invoke(parentNode.getOrderedChildren());
    }
    /**
     * Builds an empty root node from the single row that matched the root path, sized by its
     * stored child count. An array type gives an array node; every other type gives a dictionary
     * node. No rows is reported as an error, and cancellation returns without calling any handler.
     */
    private void processJSONRootData(InMemoryDataTable nodeData, CancellationSignal cancellationSignal, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
    {
        if (cancellationSignal.isCancelled())
            return;
        if (nodeData.getRowCount() == 0)
        {
            errorHandler.invoke(new ReportPlusError("Couldn't find root node."));
            return;
        }
        JSONDataType jsonType = JSONTreeNodeDataRow.getJSONDataType(((Double)nodeData.getDataColumn(JSONTreeNodeDataRow.dataTypeIndex).getObjectValue(0)));
        int childCount = NativeDataLayerUtility.toInt(nodeData.getDataColumn(JSONTreeNodeDataRow.childCountIndex).getObjectValue(0), 0);
        if (jsonType == JSONDataType.ARRAY)
            successHandler.invoke(JSONTreeNode.arrayNode(childCount));
        else
            successHandler.invoke(JSONTreeNode.dictionaryNode(childCount));
    }
    /**
     * Mirrors each dataset field into a Field and attaches filters by field name. For children,
     * Index gets a below-(start+max) filter with ascending sort and Parent gets an equals-nodePath
     * filter. For the root, Path gets an equals-root-path filter. Other fields get no filter. For
     * example, start 0 and max 100 filter Index below 100.
     */
    private ArrayList<Field> getFieldListWithPathFilter(IDbDataset dataset, String jsonNodePath, int startChildNodeIndex, int maxChildNodes, boolean getRoot)
    {
        int lastChildNodeIndex = startChildNodeIndex + maxChildNodes;
        ArrayList<Field> fieldList = new ArrayList<>();
        ArrayList<DatasetField> fields = dataset.getMetadata().getFields();
        for (int i = 0; i < fields.size(); i++)
        {
            Field field = new Field();
            field.setFieldLabel(fields.get(i).getLabel());
            // The field name is taken from the dataset label, so the "Index", "Parent" and "Path"
            // checks below match on labels.
            field.setFieldName(fields.get(i).getLabel());
            field.setFieldType(fields.get(i).getType());
            // Index sorting and filtering apply only to children queries; a root query does not
            // page.
            if (!getRoot && field.getFieldName().equals("Index"))
            {
                NumberFilter filter = new NumberFilter();
                filter.setRuleType(DashboardNumberRuleType.BELOW_VALUE);
                filter.setValue(lastChildNodeIndex);
                filter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
                field.setFilter(filter);
                field.setSorting(DashboardSortingType.ASC);
            }        
            if (!getRoot && field.getFieldName().equals("Parent"))
            {
                StringFilter parentFilter = new StringFilter();
                parentFilter.setRuleType(DashboardStringRuleType.EQUALS);
                parentFilter.setValue(jsonNodePath);
                parentFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
                field.setFilter(parentFilter);
            }
            else if (getRoot && field.getFieldName().equals("Path"))
            {
                StringFilter pathFilter = new StringFilter();
                pathFilter.setRuleType(DashboardStringRuleType.EQUALS);
                pathFilter.setValue(JSONPathBuilder.root().getPath());
                pathFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
                field.setFilter(pathFilter);
            }
            fieldList.add(field);
        }
        return fieldList;
    }
}
