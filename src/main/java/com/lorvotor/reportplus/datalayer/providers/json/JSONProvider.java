/*
 * Turns JSON into tabular data for the data layer, and also serves a metadata tree and a
 * node-by-node JSON browser. Schema discovery runs a JSONTabularDataFinder over the parsed JSON
 * and stores its best guess under the item's "config" parameter. loadData reads that config to
 * prepare the loader, then streams JSON through a JSONFlattener that fills loader rows. The JSON
 * comes from a resource item, a service URL or a test stream. The browser parses a resource once
 * into a cached dataset of node rows, then answers root and child requests by querying that
 * dataset with filters on Path, Parent and Index. Work is asynchronous: results and failures
 * arrive through success and error blocks, and most entry points return a TaskHandle whose cancel
 * stops the underlying parse, resource load or HTTP request.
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
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONDataType;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONPathBuilder;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONToDatasetEventHandler;
import com.lorvotor.reportplus.datalayer.providers.json.cfgeditor.JSONTreeNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class JSONProvider extends BaseDataProvider
        implements IMetadataProvider, IFileDataProvider, IJSONProvider {
    /**
     * Used only when a node query on a cached dataset fails and loadJSONData falls back to parsing
     * the resource again.
     */
    static private ILogger logger = LoggerFactory.getInstance().getLogger("JSONProvider");

    /**
     * Returned by getProviderId and stamped as the provider on every data source built by
     * dataSource().
     */
    static public String PROVIDER_ID = "JSON";
    /**
     * Id of the synthetic data source built by dataSource(). Items created in getChildren and
     * getFromResource take it as their data source id, so they resolve back to this provider's
     * source.
     */
    static private String DATASOURCE_ID = "__JSON";

    @Override
    public String getProviderKey() {
        return ProviderKeys.jsonProviderKey;
    }

    /**
     * Builds a new DataSource on every call, carrying only this provider's ids. It is attached to
     * the metadata items that getChildren and getFromResource produce.
     */
    static public DataSource dataSource() {
        DataSource ds = new DataSource();
        ds.setId(DATASOURCE_ID);
        ds.setProvider(PROVIDER_ID);
        return ds;
    }

    /**
     * One manager per provider instance. loadJsonFromResource and processJSONFile both fetch their
     * resource streams through it.
     */
    private ResourceManager resourceManager;

    public JSONProvider() {
        resourceManager = new ResourceManager();
    }

    @Override
    public IMetadataProvider getMetadataProvider() {
        return this;
    }

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Reports no cache key: the handler is called synchronously with null, and the error handler
     * is never used.
     */
    @Override
    public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext,
                                                       BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        handler.invoke(null);
    }

    /**
     * Builds a new one-element list on each call, so callers never share an instance.
     */
    @Override
    public ArrayList<String> getSupportedContentTypes() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("application/json");
        return list;
    }

    /**
     * Answers true for every data source, whatever the context.
     */
    @Override
    protected boolean supportsEmptyCredentials(IDataLayerContext context, BaseDataSource ds) {
        return true;
    }

    /**
     * Column selection, distinct values and filters are all reported unsupported, here and in the
     * next three overrides, whatever the arguments.
     */
    @Override
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return false;
    }

    @Override
    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field) {
        return false;
    }

    @Override
    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return false;
    }

    @Override
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
        return false;
    }

    /**
     * Returns the columns of the item's tabular configuration. If the item already has "config",
     * the columns come back synchronously with no I/O. Otherwise the JSON is parsed into a finder,
     * from the resource item when one is set or else from the data source's service URL. The
     * finder's best guess is written back onto the item as "config" before its columns go to the
     * handler, so a later call on the same item takes the fast path.
     */
    @Override
    public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request, final DataLayerSchemaSuccessBlock handlerCopy, final DataLayerErrorBlock errorHandlerCopy) {
        final BaseDataSourceItem dsItemCopy = request.getDataSourceItem();

        // Fast path: the configuration was stored earlier by this method or by getChildren. A
        // plain TaskHandle is returned because nothing is left to cancel.
        if (dsItemCopy.getParameters().containsKey("config")) {
            HashMap existingConfig = (HashMap)dsItemCopy.getParameters().getObjectValue("config");
            TabularDataSourceConfig tdsConfig = new TabularDataSourceConfig(existingConfig);
            handlerCopy.invoke(tdsConfig.getTableSchemaColumns());
            return new TaskHandle();
        }

        // The finder is the parser's event handler and collects candidate tables while the JSON
        // streams through. finishHandler runs only after the parse has reported success.
        final JSONTabularDataFinder finder = new JSONTabularDataFinder();
        DataLayerSuccessBlock finishHandler = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                HashMap bestGuess = finder.makeBestGuess();
                // A null guess means no tabular structure was recognised. The item is then left
                // without a "config" parameter and only the error handler runs.
                if (bestGuess == null) {
                    errorHandlerCopy.invoke(new ReportPlusError("The analysis of the json field did not recognise a valid schema."));
                }
                else {
                    // Mutates the caller's data source item, so the chosen configuration survives
                    // for loadData and later getSchema calls.
                    dsItemCopy.getParameters().setObjectValue("config", bestGuess);
                    handlerCopy.invoke((new TabularDataSourceConfig(bestGuess)).getTableSchemaColumns());
                }
            }
        };
        // A resource item takes precedence. The URL path is used only when the item has none.
        BaseDataSourceItem resourceItem = dsItemCopy.getResourceItem();
        if (resourceItem != null) {
            return loadJsonFromResource(context, request, resourceItem, finder, finishHandler, errorHandlerCopy);
        }
        else {
            return loadJsonFromUrl(context, request, finder, finishHandler, errorHandlerCopy);
        }
    }

    /**
     * Resolves the resource item's data source through the request context, loads the resource
     * through the resource manager, and push-parses its stream into the given event handler inside
     * the resource callback. The success handler runs only when parse2 returns true, right after
     * the parse time is recorded as the JSONParseTime metric. Parser failures reach the error
     * handler as ReportPlusError. The returned handle cancels both the parse signal and the
     * resource load.
     */
    private TaskHandle loadJsonFromResource(IDataLayerContext context, final ProviderBaseRequest request, BaseDataSourceItem resourceItem, final JsonPushEventHandler jsonEventHandler, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final ProviderBaseRequest requestCopy = request;
        final JsonPushEventHandler jsonEventHandlerCopy = jsonEventHandler;
        final DataLayerSuccessBlock handlerCopy = handler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        BaseDataSource resourceDataSource = DashboardModelUtils.getDataSource(resourceItem, request.getRequestContext());
        // A missing data source is reported synchronously, and a plain TaskHandle is returned
        // without any load being started.
        if (resourceDataSource == null) {
            errorHandlerCopy.invoke(new ReportPlusError("DataSource not found: " + resourceItem.getDataSourceId()));
            return new TaskHandle();
        }

        // Carries the original request's context and cache settings, so resource caching follows
        // the caller's settings.
        ProviderResourceRequest resourceRequest = new ProviderResourceRequest(
                request.getRequestContext(),
                null,
                resourceDataSource,
                resourceItem,
                request.getCacheSettings()
        );

        // Created before the load starts, so the handle below can stop a parse that is already
        // running inside the resource callback.
        final CancellationSignal cancellationSignal = new CancellationSignal();
        final TaskHandle resourceTask = resourceManager.loadResource(context, resourceRequest, new DataLayerResourceSuccessBlock() {

            @Override
            public void invoke(ResourceInfo resourceInfo, NativeStreamableResource streamableResource) {
                // Captured inside the callback, so the metric measures parsing only and not the
                // resource download.
                long startTime = NativeDateUtility.getCurrentTime();
                boolean result = JsonPushParser.parse2(
                        streamableResource.getStream(),
                        jsonEventHandlerCopy,
                        new ErrorBlock() {
                            public void invoke(CPError cloudError) {
                                errorHandlerCopy.invoke(ReportPlusError.createError(cloudError));
                            }
                        },
                        cancellationSignal
                );

                // When parse2 returns false the success handler is skipped; any failure has
                // already gone through the ErrorBlock above.
                if (result) {
                    requestCopy.getRequestContext().getExecutionInfo().addMetric(
                            "JSONParseTime",
                            NativeDateUtility.getElapsedMilliseconds(startTime)
                    );
                    handlerCopy.invoke();
                }
            }
        }, errorHandlerCopy);

        // Cancelling sets the parse signal first, which stops an in-progress parse, then cancels
        // the resource load.
        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                cancellationSignal.cancel();
                // loadResource may hand back null, so only a non-null task is cancelled.
                if (resourceTask != null) {
                    resourceTask.cancel();
                }
            }
        });
    }

    /**
     * Looks up the data source by the item's data source id and fetches its service URL with the
     * data source's credentials, as loadData does.
     */
    private TaskHandle loadJsonFromUrl(IDataLayerContext context, ProviderSchemaRequest request, final JSONTabularDataFinder finder, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        BaseDataSource ds = DashboardModelUtils.getDataSource(request.getDataSources(), request.getDataSourceItem().getDataSourceId());
        // Here the config is read from the data source's properties rather than the item's
        // parameters; only its service URL is used.
        final TabularDataSourceConfig config = JSONProvider.tabularDataSourceConfig(ds.getProperties());
        return ProvidersHelper.runWithAuthenticationInfo(context, request.getRequestContext(), ds, false, new DataLayerAuthenticatedSuccessBlock() {
            @Override
            public TaskHandle invoke(AuthenticationInfo c) {
                RQCredentials credentials = null;
                // Only AuthenticationCredentials carry user, password and domain. Any other
                // authentication info, or none, leaves credentials null for the GET request.
                if (c instanceof AuthenticationCredentials) {
                    AuthenticationCredentials authCredentials = (AuthenticationCredentials)c;
                    credentials = new RQCredentials(authCredentials.getUser(), authCredentials.getPassword(), authCredentials.getDomain());
                }
                return startJSONLoad(config.getServiceURL(), finder, credentials, handler, errorHandler);
            }
        }, errorHandler);
    }


    /**
     * Mutable holder shared by loadData's anonymous callbacks. loadTaskHandle is set only after
     * the load has started, so that a failed row append can cancel the very load that is feeding
     * rows.
     */
    class LoadDataState {
        public TaskHandle loadTaskHandle;
        public IDataLoader loader;
    
        public DataLayerSuccessBlock handlerOrig;
        public DataLayerErrorBlock errorHandler;

    }

    /**
     * Prepares the loader with the columns from the item's "config", then streams JSON through a
     * JSONFlattener. The flattener's first block appends the filled row to the loader and its
     * second block flushes it. The source is chosen in order: resource item, then the service URL
     * in the data source's properties, then an InputStream stored under "test_stream". When none
     * is present an error is reported and null is returned. After a successful parse the loader is
     * finished, and the original handler runs only if finished returns true.
     */
    @Override
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request,
                               IDataLoader loader, DataLayerSuccessBlock handlerOrig,
                               DataLayerErrorBlock errorHandler)
    {
        final LoadDataState state = new LoadDataState();
        state.loader = loader;
        state.handlerOrig = handlerOrig;
        state.errorHandler = errorHandler;

        // Relies on "config" having been stored on the item beforehand, by getSchema or
        // getChildren.
        TabularDataSourceConfig tdsConfig = getConfiguration(request);

        IDataRow loaderRow = loadMetadata(context, state.loader, tdsConfig, state.errorHandler);
        // When prepare returns no row, loadData returns null and neither the parser nor the
        // handler is started.
        if (loaderRow == null) {
            return null;
        }

        final CancellationSignal cancellationSignal = new CancellationSignal();
        // Stays null until a source starts, so a row error raised before assignment only reports
        // the error and cancels nothing.
        state.loadTaskHandle = null;

        // The flattener writes each record into loaderRow. Its first block commits that row to the
        // loader, and its second flushes buffered rows.
        JSONFlattener jsonFlattener = new JSONFlattener(tdsConfig, loaderRow, new ExecutionBlock() {
            @Override
            public void invoke() {
                state.loader.appendRow(new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError e) {
                        // Stops the parse feeding rows once an append has failed, so no further
                        // rows are pushed after the error is reported.
                        if (state.loadTaskHandle != null) {
                            state.loadTaskHandle.cancel();
                        }
                        state.errorHandler.invoke(e);
                    }
                });
            }
        }, new ExecutionBlock() {
            @Override
            public void invoke() {
                state.loader.flush();
            }
        });

        DataLayerSuccessBlock handler = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                // finished(false, ...) receives the error handler, so a false result ends here
                // without calling the caller's success handler.
                boolean result = state.loader.finished(false, state.errorHandler);
                if (result == false) {
                    return;
                }

                state.handlerOrig.invoke();
            }
        };

        // Load data depending on if it is resource based and if it is an url
        BaseDataSourceItem resourceItem = request.getDataSourceItem().getResourceItem();
        if (resourceItem != null) {
            state.loadTaskHandle = loadJsonFromResource(context, request, resourceItem, jsonFlattener, handler, state.errorHandler);
            return state.loadTaskHandle;
        }

        // The URL comes from the data source's properties. The item's "config" only supplies the
        // schema used above.
        String url = JSONProvider.tabularDataSourceConfig(request.getDataSource().getProperties()).getServiceURL();

        if (url != null) {
            state.loadTaskHandle = loadDataFromUrl(context, request, url, jsonFlattener, handler, state.errorHandler);
            return state.loadTaskHandle;
        }

        // Fallback source: an InputStream placed in the data source properties under
        // "test_stream".
        InputStream stream = (InputStream)request.getDataSource().getProperties().getObjectValue("test_stream");

        if (stream != null) {
            state.loadTaskHandle = loadDataFromTestStream(context, request, stream, jsonFlattener, handler, state.errorHandler);
            return state.loadTaskHandle;
        }

        // No resource item, URL or test stream was found. The caller gets an error and a null
        // handle.
        state.errorHandler.invoke(new ReportPlusError("No json source set"));
        return null;
    }

    private TabularDataSourceConfig getConfiguration(ProviderDataRequest request) {
        // Reads the tabular configuration from the item's parameters, where getSchema and
        // getChildren store it.
        return tabularDataSourceConfig(request.getDataSourceItem().getParameters());
    }

    /**
     * Shared by both config readers. The value under "config" is cast to HashMap and wrapped in a
     * TabularDataSourceConfig.
     */
    private static TabularDataSourceConfig tabularDataSourceConfig(NativeTypedDictionary p) {
        return new TabularDataSourceConfig((HashMap)p.getObjectValue("config"));
    }

    private IDataRow loadMetadata(IDataLayerContext context, IDataLoader loader, TabularDataSourceConfig tdsConfig, DataLayerErrorBlock errorHandler) {
        // The configured columns become the loader's schema. prepare returns the row that the
        // flattener will fill, or null on failure.
        ArrayList<TableSchemaColumn> schema = tdsConfig.getTableSchemaColumns();
        return loader.prepare(schema, context, errorHandler);
    }

    /**
     * Parses the stream on the context's task executor with JsonPushParser.parse. No cancellation
     * signal is involved, and the plain TaskHandle returned has no cancel action of its own.
     */
    private TaskHandle loadDataFromTestStream(IDataLayerContext context, ProviderDataRequest request, final InputStream stream, final JSONFlattener jsonFlattener, final DataLayerSuccessBlock successHandler, final DataLayerErrorBlock errorHandler) {
        final InputStream streamCopy = stream;
        final JSONFlattener jsonFlattenerCopy = jsonFlattener;
        final DataLayerSuccessBlock successHandlerCopy = successHandler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                boolean result = JsonPushParser.parse(
                    streamCopy,
                    jsonFlattenerCopy,
                    new ErrorBlock() {
                        public void invoke(CPError cloudError) {
                            errorHandlerCopy.invoke(ReportPlusError.createError(cloudError));
                        }
                    }
                );

                // A false result means the failure was already reported through the ErrorBlock, so
                // success is not signalled.
                if (result) {
                    successHandlerCopy.invoke();
                }
            }
        }, errorHandlerCopy);

        return new TaskHandle();
    }

    /**
     * Same flow as loadJsonFromUrl, but the URL is supplied by the caller and authentication uses
     * the request's own data source.
     */
    private TaskHandle loadDataFromUrl(IDataLayerContext context, ProviderDataRequest request, final String url, final JSONFlattener jsonFlattener, final DataLayerSuccessBlock successHandler, final DataLayerErrorBlock errorHandler) {
        final String urlCopy = url;
        final JSONFlattener jsonFlattenerCopy = jsonFlattener;
        final DataLayerSuccessBlock successHandlerCopy = successHandler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        return ProvidersHelper.runWithAuthenticationInfo(
                context, request.getRequestContext(), request.getDataSource(), false,
                new DataLayerAuthenticatedSuccessBlock() {
                    @Override
                    public TaskHandle invoke(AuthenticationInfo c) {
                        RQCredentials credentials = null;
                        // Only AuthenticationCredentials are converted. Anonymous or other
                        // authentication info leaves credentials null.
                        if (c != null && c instanceof AuthenticationCredentials) {
                            AuthenticationCredentials authCredentials = (AuthenticationCredentials)c;
                            credentials = new RQCredentials(
                                    authCredentials.getUser(),
                                    authCredentials.getPassword(),
                                    authCredentials.getDomain()
                            );
                        }
                        return startJSONLoad(urlCopy, jsonFlattenerCopy, credentials, successHandlerCopy, errorHandlerCopy);
                    }
                },
                errorHandlerCopy
        );
    }

    /**
     * Builds and runs an HTTP GET whose JSON body is stream-parsed into parseEventHandler as it
     * arrives. The response object passed to the success block is ignored, because results live in
     * the event handler. Cloud errors are reduced to a ReportPlusError carrying only their
     * message. The returned handle cancels the HTTP request.
     */
    private TaskHandle startJSONLoad(String url, JsonPushEventHandler parseEventHandler, RQCredentials credentials, final DataLayerSuccessBlock successHandler, final DataLayerErrorBlock errorHandler) {
        final DataLayerSuccessBlock successHandlerCopy = successHandler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        final Request httpRequest = HttpRequestBuilder.create()
            .setURL(url)
            .setHttpMethod(SessionHTTPMethod.GET)
            .setCredentials(credentials)
            .expectJSONAndStreamParse(parseEventHandler)
            .setSuccessHandler(new ObjectBlock() {
                @Override
                public void invoke(Object o) {
                    successHandlerCopy.invoke();
                }
            })
            .setErrorHandler(new CloudErrorBlock() {
                @Override
                public void invoke(CloudError ce) {
                    errorHandlerCopy.invoke(new ReportPlusError(ce.getErrorMessage()));
                }
            })
            .buildAndExecute();

        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                httpRequest.cancel();
            }
        });
    }

    // ----------------- ================================
    // ----------------- IMetadataProvider implementation
    // ----------------- ================================


    @Override
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        return null;
    }

    @Override
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        return null;
    }

    @Override
    public ProviderMetadata getProviderMetadata(IDataLayerContext context) {
        ProviderMetadata metadata = new ProviderMetadata();
        // The display name is localized using the provider id as its key. The provider is listed
        // as a container that is not resource based and allows anonymous authentication.
        metadata.setDisplayName(NativeDataLayerLocalizeUtil.localizeWithContext(this, getProviderId()));
        metadata.setGroupId("GROUP-DATASTORES");
        metadata.setId(getProviderId());
        metadata.setIsContainer(true);
        metadata.setIsResourceBased(false);
        metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
        metadata.setIsAnonymousAuthenticationSupported(true);
        return metadata;
    }

    @Override
    public TaskHandle getAdditionalMetadataItems(IDataLayerContext context, MetadataProviderAdditionalMetadataRequest request, final DataLayerMetadataItemListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Delivers an empty list from the task executor rather than inline, so the handler always
        // runs asynchronously.
        final DataLayerMetadataItemListSuccessBlock handlerCopy = handler;

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                handlerCopy.invoke(new ArrayList<MetadataItem>());
            }
        }, errorHandler);

        return new TaskHandle();
    }

    @Override
    public MetadataItem getRoot(IDataLayerContext context, MetadataProviderRootRequest request) {
        // The root item reuses the requested data source's id. Its data source item is marked as
        // tabular, and no resource item is set on it here.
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

    @Override
    public TaskHandle getChildren(IDataLayerContext context, MetadataProviderChildrenRequest request, final DataLayerMetadataItemListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Parses the parent's JSON into a finder, then turns each sorted configuration into a leaf
        // metadata item for a candidate table. Each suggestion is a map holding "configuration"
        // and "rowCount". For a parent with id "p" and columns name and age, the id is built as
        // "p." followed by ".name" and ".age", giving "p..name.age", and the description is "name,
        // age".
        final MetadataProviderChildrenRequest requestCopy = request;
        final DataLayerMetadataItemListSuccessBlock handlerCopy = handler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        final JSONTabularDataFinder finder = new JSONTabularDataFinder();

        DataLayerSuccessBlock finishHandler = new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                ArrayList suggestions = finder.sortedConfigurations();
                // A null list means the analysis found no table at all. An empty list instead
                // produces an empty result.
                if (suggestions == null) {
                    errorHandlerCopy.invoke(new ReportPlusError(
                        "The analysis of the json field did not recognise a valid schema."
                    ));
                }
                else {
                    ArrayList<MetadataItem> result = new ArrayList<>();
                    for (int i = 0; i < suggestions.size(); i++) {
                        HashMap suggestion = (HashMap)suggestions.get(i);

                        DataSourceItem dsItem = new DataSourceItem();

                        StringBuilder idBuilder = new StringBuilder();
                        // With a null parent id the prefix is skipped, so the id starts straight
                        // at the column part, for example ".name.age".
                        if (requestCopy.getParentItem().getId() != null) {
                            idBuilder.append(requestCopy.getParentItem().getId());                            
                            idBuilder.append(".");
                        }

                        StringBuilder columnsDescriptionBuilder = new StringBuilder();
                        TabularDataSourceConfig tabularDsConfig = new TabularDataSourceConfig((HashMap)suggestion.get("configuration"));

                        ArrayList columnsConfig = tabularDsConfig.getColumnsConfig();
                        // Each suggestion must carry "rowCount" as an Integer; it is unboxed
                        // directly.
                        int rowCount = (Integer)suggestion.get("rowCount");

                        int colCount = columnsConfig.size();
                        for (int j = 0; j < colCount; j++) {
                            // Column entries are JSONMetadataEntry objects. Their keys become both
                            // the description and the tail of the id.
                            JSONMetadataEntry colInfo = (JSONMetadataEntry)columnsConfig.get(j);

                            if (j > 0) {
                                columnsDescriptionBuilder.append(", ");
                            }
                            columnsDescriptionBuilder.append(colInfo.getKey());
                            idBuilder.append(".");
                            idBuilder.append(colInfo.getKey());
                        }

                        String title = tabularDsConfig.getSuggestedTitle();
                        if (title == null) {
                            // Untitled suggestions are numbered by their position in the sorted
                            // list, for example "SUGGESTION 0" for the first.
                            title = "SUGGESTION " + i;
                        }

                        dsItem.setId(NativeDataLayerUtility.getStringFromBuilder(idBuilder));
                        dsItem.setHasAsset(false);
                        dsItem.setHasTabularData(true);
                        dsItem.setTitle(title);
                        // The child reuses the parent's resource item, so getSchema and loadData
                        // on the child read the same JSON source.
                        dsItem.setResourceItem(requestCopy.getParentItem().getDataSourceItem().getResourceItem());
                        dsItem.setDataSourceId(JSONProvider.DATASOURCE_ID);
                        // Storing the configuration means getSchema on this item later returns its
                        // columns without parsing again.
                        dsItem.getParameters().setObjectValue("config", suggestion.get("configuration"));

                        MetadataItem metadataItem = new MetadataItem();
                        metadataItem.setDataSource(JSONProvider.dataSource());
                        metadataItem.setDataSourceItem(dsItem);
                        metadataItem.setDisplayName(title);
                        metadataItem.setDescription(NativeDataLayerUtility.getStringFromBuilder(columnsDescriptionBuilder));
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

                    handlerCopy.invoke(result);
                }
            }
        };

        BaseDataSourceItem resourceItem = requestCopy.getParentItem().getDataSourceItem().getResourceItem();

        // A fresh context copied from the request, with the request's own data source added, so
        // lookups by data source id made through this context can find it.
        RequestContext requestContext = new RequestContext();
        requestContext.copyFromContext(requestCopy.getContext());
        requestContext.getDataSources().add(requestCopy.getDataSource());

        if (resourceItem != null) {
            // Built only to carry the context, data source item and cache settings into
            // loadJsonFromResource; the remaining arguments stay null.
            ProviderDataRequest providerRequest = new ProviderDataRequest(
                requestContext,
                null,
                requestCopy.getDataSource(),
                requestCopy.getParentItem().getDataSourceItem(),
                requestCopy.getCacheSettings(),
                null,
                null,
                null,
                null
            );
            return loadJsonFromResource(context, providerRequest, resourceItem, finder, finishHandler, errorHandlerCopy);
        }
        else {
            // The URL path needs a schema request, since loadJsonFromUrl resolves the data source
            // through its data sources.
            ProviderSchemaRequest schemaRequest = new ProviderSchemaRequest(
                requestContext,
                requestCopy.getParentItem().getDataSourceItem(),
                requestCopy.getCacheSettings()
            );
            return loadJsonFromUrl(context, schemaRequest, finder, finishHandler, errorHandlerCopy);
        }
    }

    @Override
    public MetadataItem getFromResource(IDataLayerContext context, MetadataProviderResourceRequest request, DataLayerErrorBlock errorHandler) {
        // Metadata without a data source item is returned unchanged. Otherwise the resource is
        // wrapped in a new tabular JSON item. It carries no "config", so getSchema on it will
        // analyze the resource.
        ResourceItemMetadata resourceItemMetadata = request.getResourceItemMetadata();
        if (resourceItemMetadata.getDataSourceItem() == null) {
            return resourceItemMetadata;
        }

        BaseDataSourceItem resourceItem = resourceItemMetadata.getDataSourceItem();

        DataSourceItem dsItem = new DataSourceItem();
        dsItem.setId(resourceItem.getId());
        dsItem.setTitle(resourceItem.getTitle());
        dsItem.setResourceItem(resourceItem);
        // Points the wrapped item at the synthetic JSON data source, so this provider handles it.
        // The id and title come from the resource item itself.
        dsItem.setDataSourceId(JSONProvider.DATASOURCE_ID);
        dsItem.setHasAsset(false);
        dsItem.setHasTabularData(true);

        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setDataSource(JSONProvider.dataSource());
        metadataItem.setDataSourceItem(dsItem);
        metadataItem.setDisplayName(resourceItemMetadata.getDisplayName());
        metadataItem.setHasData(true);
        metadataItem.setHasResource(false);
        metadataItem.setItemType(resourceItemMetadata.getItemType());
        metadataItem.setIconId(resourceItemMetadata.getIconId());

        return metadataItem;
    }

    @Override
    public TaskHandle getParameters(IDataLayerContext context, MetadataProviderParametersRequest request, final DataLayerPropertyDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Reports an empty parameter list from the task executor rather than inline.
        final DataLayerPropertyDescriptorListSuccessBlock handlerCopy = handler;

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                handlerCopy.invoke(new ArrayList<>());
            }
        }, errorHandler);

        return new TaskHandle();
    }

    @Override
    public TaskHandle getParameterValues(IDataLayerContext context, MetadataProviderParameterValuesRequest request, DataLayerValueDescriptorListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        return null;
    }

    @Override
    public GroupMetadata getGroupInfo(IDataLayerContext context, String groupId) {
        return null;
    }

    @Override
    public MetadataIcon getIcon(IDataLayerContext context, String iconId) {
        return null;
    }


    // ---------------- ================================
    // ---------------- IJSONProvider - implementation
    // ---------------- ================================

    @Override
    public TaskHandle getJSONRootNode(final IDataLayerContext context, final LoadJSONNodesRequest request, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Fetches the root node, then its first page of children, and delivers the root with those
        // children attached. Both steps go through the same cache key, so the second lookup can
        // find the dataset that the first step may have just parsed and cached. The returned
        // handle gathers the nested tasks as they are created.
        final IDataLayerContext contextCopy = context;
        final LoadJSONNodesRequest requestCopy = request;
        final DataLayerObjectSuccessBlock handlerCopy = handler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        // Overwrites the caller's request node path with the root path. The child query below then
        // filters on Parent equal to the root.
        requestCopy.setNodePath(JSONPathBuilder.root().getPath());
        final TaskHandle task = new TaskHandle();
        // The same key is computed in loadJSONChildNodes, so root and child requests for one
        // resource share a single cached dataset.
        final String cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(contextCopy, requestCopy.getDataSource(), requestCopy.getResourceItem(), requestCopy.getContext().getDataSources());
        contextCopy.getCache().getDataCache().getCachedData(cacheKey, null, new DataLayerCachedDataSuccessBlock() {
            @Override
            public void invoke(String datasetPath) {
                // A null path from the cache means nothing is stored yet; loadJSONData then parses
                // the resource before querying. Retry is allowed for this first query.
                final TaskHandle loadTask = loadJSONData(contextCopy, cacheKey, datasetPath, true, requestCopy, true, new DataLayerObjectSuccessBlock() {
                    @Override
                    public void invoke(Object result) {
                        final JSONTreeNode root = (JSONTreeNode)result;
                        // Looked up again because the root load may have created and cached the
                        // dataset, making the earlier path stale or null.
                        contextCopy.getCache().getDataCache().getCachedData(cacheKey, null, new DataLayerCachedDataSuccessBlock() {
                            @Override
                            public void invoke(String datasetPathUpdated) {
                                // Retry is disabled here, since the dataset has just been read or
                                // rebuilt by the root step.
                                final TaskHandle loadChildrenTask = loadJSONData(contextCopy, cacheKey, datasetPathUpdated, false, requestCopy, false, new DataLayerObjectSuccessBlock() {
                                    @Override
                                    public void invoke(Object children) {
                                        // Children are attached before the root is handed on, so
                                        // the caller receives a node that is already populated.
                                        root.addChildren((ArrayList)children);
                                        handlerCopy.invoke(root);
                                    }
                                }, errorHandlerCopy);
                                task.addInternalTask(loadChildrenTask);
                            }
                        },
                        errorHandlerCopy);
                    }
                }, errorHandlerCopy);
                task.addInternalTask(loadTask);
            }
        },
        errorHandlerCopy);

        return task;
    }

    @Override
    public TaskHandle loadJSONChildNodes(final IDataLayerContext context, final LoadJSONNodesRequest request, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        // Looks up the cached dataset for this resource and loads one page of children under the
        // request's node path, with retry allowed. The request must already carry the node path,
        // start index and maximum count.
        final IDataLayerContext contextCopy = context;
        final LoadJSONNodesRequest requestCopy = request;
        final DataLayerObjectSuccessBlock handlerCopy = handler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        final TaskHandle task = new TaskHandle();
        final String cacheKey = CacheKeyGenerator.getCacheKeyForXmlaMetadata(contextCopy, requestCopy.getDataSource(), requestCopy.getResourceItem(), requestCopy.getContext().getDataSources());
        contextCopy.getCache().getDataCache().getCachedData(cacheKey, null, new DataLayerCachedDataSuccessBlock() {
            @Override
            public void invoke(String datasetPath) {
                TaskHandle loadTask = loadJSONData(contextCopy, cacheKey, datasetPath, false, requestCopy, true, handlerCopy, errorHandlerCopy);
                task.addInternalTask(loadTask);
            }
        },
        errorHandlerCopy);

        return task;
    }

    private TaskHandle loadJSONData(final IDataLayerContext context, final String cacheKey, String datasetPath, final boolean loadRoot, final LoadJSONNodesRequest request, final boolean allowRetry, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final IDataLayerContext contextCopy = context;
        final String cacheKeyCopy = cacheKey;
        final boolean loadRootCopy = loadRoot;
        final LoadJSONNodesRequest requestCopy = request;
        final boolean allowRetryCopy = allowRetry;
        final DataLayerObjectSuccessBlock handlerCopy = handler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        // With a cached path the dataset is queried directly. Without one, the resource is parsed
        // into a new dataset first.
        if (datasetPath != null) {
            final TaskHandle th = new TaskHandle();

            TaskHandle firstTH = loadJSONNodesData(contextCopy, requestCopy.getContext(), datasetPath, loadRootCopy, requestCopy.getNodePath(), requestCopy.getStartChildIndex(), requestCopy.getMaxChildsToLoad(), handlerCopy, new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError e) {
                    // A failure on a cached dataset triggers a single re-fetch. The recursive call
                    // passes a null path and disables retry, so at most two attempts are made.
                    if (allowRetryCopy) {
                        logger.info("Failed to load json nodes with cached dataset, will fetch again. Error: {}", e);
                        TaskHandle secondTH = loadJSONData(contextCopy, cacheKeyCopy, null, loadRootCopy, requestCopy, false, handlerCopy, errorHandlerCopy);
                        th.addInternalTask(secondTH);
                    }
                    else {
                        errorHandlerCopy.invoke(e);
                    }
                }
            });
            th.addInternalTask(firstTH);
            return th;
        }
        else {
            // Building the dataset needs the JSON source, so without a resource item the request
            // fails at once.
            if (requestCopy.getResourceItem() == null) {
                errorHandlerCopy.invoke(new ReportPlusError("A resource item is required"));
                return new TaskHandle();
            }

            // Skip-cache settings make the resource be fetched again rather than served from the
            // resource cache.
            ProviderResourceRequest resourceRequest = new ProviderResourceRequest(requestCopy.getContext(), null, requestCopy.getDataSource(), requestCopy.getResourceItem(), RequestCacheSettings.createSkipCacheSettings());
            final TaskHandle task = new TaskHandle();

            // The success block receives the path of the newly cached dataset, and querying it
            // starts only after the parse and save have finished.
            TaskHandle parseSaveTask = processJSONFile(contextCopy, requestCopy.getContext().getUserContext(), cacheKeyCopy, new DataLayerObjectSuccessBlock() {
                @Override
                public void invoke(Object objDatasetPath) {
                    TaskHandle loadTask = loadJSONNodesData(contextCopy, requestCopy.getContext(), (String)objDatasetPath, loadRootCopy, requestCopy.getNodePath(), requestCopy.getStartChildIndex(), requestCopy.getMaxChildsToLoad(), handlerCopy, errorHandlerCopy);
                    task.addInternalTask(loadTask);
                }
            }, errorHandlerCopy, resourceRequest);

            task.addInternalTask(parseSaveTask);
            return task;
        }
    }


    // Process JSON File -- load file, create dataset and save everything to the cache
    // ================

    class ProcessJSONFileState {
        /**
         * Holds processJSONFile's inputs for its resource callback and cancel handle. The same
         * signal is handed to the parser, so cancelling stops a parse that is already under way.
         */
        public CancellationSignal cancellationSignal;
        public TaskHandle resourceTask;
        public IDataLayerContext context;
        public IDataLayerUserContext userContext;
        public String cacheKey;

        public DataLayerObjectSuccessBlock successHandler;
        public DataLayerErrorBlock errorHandler;

    }

    private TaskHandle processJSONFile(
        final IDataLayerContext context, final IDataLayerUserContext userContext,
        final String cacheKey,
        final DataLayerObjectSuccessBlock successHandler,
        final DataLayerErrorBlock errorHandler,
        final ProviderResourceRequest request)
    {
        // Loads the resource, then parses it into a dataset and caches it inside the resource
        // callback. The returned handle cancels the parse signal and then the resource load.
        final ProcessJSONFileState state = new ProcessJSONFileState();
        state.context = context;
        state.userContext = userContext;
        state.cacheKey = cacheKey;
        state.successHandler = successHandler;
        state.errorHandler = errorHandler;

        state.cancellationSignal = new CancellationSignal();
        // Replaced by the handle that loadResource returns in the next statement.
        state.resourceTask = new TaskHandle();
    
        state.resourceTask = resourceManager.loadResource(state.context, request, new DataLayerResourceSuccessBlock() {
            @Override
            public void invoke(ResourceInfo resourceInfo, NativeStreamableResource streamOrFilePath) {
                parseAndSaveJSON(state.context, state.userContext, state.cacheKey, streamOrFilePath, state.successHandler, state.cancellationSignal, state.errorHandler);
            }

        }, state.errorHandler);

        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                state.cancellationSignal.cancel();
                state.resourceTask.cancel();
            }
        });
    }

    class ParseAndSaveJSONState {
        /**
         * Holds the last parser error, so it can be reported after parse2 returns rather than from
         * inside the parser callback.
         */
        public IDbDatasetStorage loader;
        public ReportPlusError error;
        public DataLayerObjectSuccessBlock successHandler;
    }

    private void parseAndSaveJSON(final IDataLayerContext context, final IDataLayerUserContext userContext, final String cacheKey, NativeStreamableResource streamableResource, final DataLayerObjectSuccessBlock successHandler, final CancellationSignal userCancellationSignal, final DataLayerErrorBlock errorHandler) {
        // Parses the stream into new dataset storage using the JSON tree node schema, one node per
        // row, through JSONToDatasetEventHandler. On success the storage path is registered in the
        // data cache under cacheKey. Only after that, the data is kept and its path handed to the
        // success handler. On failure the recorded error is reported, unless the user cancelled.
        final ParseAndSaveJSONState state = new ParseAndSaveJSONState();
        state.successHandler = successHandler;

        state.loader = context.getDataset().getNewDatasetStorage(JSONTreeNodeDataRow.getJSONTreeNodeSchema(), false, userContext, errorHandler);
        // With no storage, the method returns without calling either handler itself.
        if (state.loader == null) {
            return;
        }
        // A single row object is reused by the event handler for every node it writes.
        IDataRow row = state.loader.createRow();

        JSONToDatasetEventHandler jsonParseEventHandler = new JSONToDatasetEventHandler(state.loader, row, errorHandler);
        // Cleared before parsing, so only errors from this parse are reported below.
        state.error = null;
        boolean result = JsonPushParser.parse2(
            streamableResource.getStream(),
            jsonParseEventHandler,
            new ErrorBlock() {
                public void invoke(CPError cloudError) {
                    state.error = ReportPlusError.createError(cloudError);
                }
            },
            userCancellationSignal
        );

        if (result) {
            // keepData and the success callback run only once the cache has accepted the path. A
            // failure to add it goes to errorHandler instead.
            context.getCache().getDataCache().addData(cacheKey, state.loader.getPath(), new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    state.loader.keepData();
                    state.successHandler.invoke(state.loader.getPath());
                }
            }, errorHandler);
        }
        else {
            // When the cancellationSignal is cancelled, it might lead to a cloudError. We're
            // going to ignore such case, since this is an expected case.
            if (userCancellationSignal == null || !userCancellationSignal.isCancelled()) {
                errorHandler.invoke(state.error);
            }
        }
    }

    // ================

    private TaskHandle loadJSONNodesData(
            final IDataLayerContext context, final RequestContext requestContext,
            final String datasetPath, final boolean getRoot, final String nodePath, // the json path of the target parent
            final int startChildNode, final int maxNodesToLoad,
            final DataLayerObjectSuccessBlock successHandler,
            final DataLayerErrorBlock errorHandler) {
        // Opens the dataset at datasetPath, builds a filtered field list and runs one tabular
        // query over it. For the root, rows are filtered on Path equal to the root path. For
        // children, rows are filtered on Parent equal to nodePath and on Index below start plus
        // max, sorted ascending. The result goes to the root or children processor. The returned
        // handle only sets the signal those processors check.
        final boolean getRootCopy = getRoot;
        final int startChildNodeCopy = startChildNode;
        final DataLayerObjectSuccessBlock successHandlerCopy = successHandler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        IDbDataset dataset = (IDbDataset)context.getDataset().loadDataset(datasetPath, errorHandlerCopy);
        // Returns without querying. The retry in loadJSONData only fires if loadDataset reports
        // the problem through the error block it was given.
        if (dataset == null) {
            return new TaskHandle();
        }
        // Children are selected by their parent's path, so a child request without one cannot be
        // answered.
        if (!getRootCopy && nodePath == null) {
            errorHandlerCopy.invoke(new ReportPlusError("Node path is needed to load children nodes."));
            return new TaskHandle();
        }

        final CancellationSignal cancellationSignal = new CancellationSignal();

        ArrayList<Field> fieldList = getFieldListWithPathFilter(dataset, nodePath, startChildNodeCopy, maxNodesToLoad, getRootCopy);
        // The same field list is passed twice, so every field is both returned and filtered as set
        // up in getFieldListWithPathFilter.
        IQuery query = dataset.getQueryGenerator().generateFiltersQuery(fieldList, fieldList, context, requestContext);
        dataset.runTabularDataQuery(
            context,
            requestContext,
            query,
            0,
            new DataLayerInMemoryTableSuccessBlock() {
                @Override
                public void invoke(InMemoryDataTable nodesData) {
                    if (getRootCopy) {
                        processJSONRootData(nodesData, cancellationSignal, successHandlerCopy, errorHandlerCopy);
                    }
                    else {
                        processJSONChildrenData(nodesData, startChildNodeCopy, cancellationSignal, successHandlerCopy, errorHandlerCopy);
                    }
                }
            },
            errorHandlerCopy
        );

        return new TaskHandle(new DataLayerAsyncBlock() {
            @Override
            public void invoke() {
                cancellationSignal.cancel();
            }
        }
        );
    }

    private void processJSONChildrenData(InMemoryDataTable childrenData, int startChildNodeIndex, CancellationSignal cancellationSignal, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        // An empty result is success with no children. It does not reach the error handler.
        if (childrenData.getRowCount() == 0) {
            successHandler.invoke(new ArrayList());
            return;
        }

        Object objKey = NativeDataLayerUtility.unwrapNull(childrenData.getDataColumn(JSONTreeNodeDataRow.keyIndex).getObjectValue(0));

        // The parent's kind is taken from the first row: a null key means array elements, and any
        // key means dictionary entries.
        JSONTreeNode parentNode = (objKey == null ? JSONTreeNode.arrayNode() : JSONTreeNode.dictionaryNode());

        // The query keeps Index below start plus max, sorted ascending. Starting the loop at the
        // start index therefore skips earlier rows: with start 20 and max 10, indices below 30
        // come back, and rows 20 to 29 are kept when children are indexed from 0.
        for (int i = startChildNodeIndex; i < childrenData.getRowCount(); i++) {
            // A cancelled load returns without calling either handler.
            if (cancellationSignal.isCancelled()) {
                return;
            }
            // The data type is stored as a Double in the node dataset and mapped back to a
            // JSONDataType here.
            JSONDataType jsonType = JSONTreeNodeDataRow.getJSONDataType((Double)childrenData.getDataColumn(JSONTreeNodeDataRow.dataTypeIndex).getObjectValue(i));
            objKey = NativeDataLayerUtility.unwrapNull(childrenData.getDataColumn(JSONTreeNodeDataRow.keyIndex).getObjectValue(i));
            String nodeKey = (objKey == null ? null : (String)objKey);

            switch (jsonType) {
                case NULL:
                    parentNode.addChildNull(nodeKey);
                    break;

                case NUMBER: {
                    double numValue = NativeDataLayerUtility.toDouble(childrenData.getDataColumn(JSONTreeNodeDataRow.numberValueIndex).getObjectValue(i));
                    parentNode.addChild(numValue, nodeKey);
                    break;
                }
                case BOOLEAN1: {
                    // Booleans are stored in the number column and converted back here.
                    boolean boolValue = NativeDataLayerUtility.toBoolean(childrenData.getDataColumn(JSONTreeNodeDataRow.numberValueIndex).getObjectValue(i));
                    parentNode.addChild(boolValue, nodeKey);
                    break;
                }
                case STRING1: {
                    String stringValue = (String)childrenData.getDataColumn(JSONTreeNodeDataRow.stringValueIndex).getObjectValue(i);
                    parentNode.addChild(stringValue, nodeKey);
                    break;
                }
                case ARRAY: {
                    // Nested containers are added with only their child count. A later
                    // loadJSONChildNodes call fetches their own children, and a missing count
                    // becomes 0.
                    int aChildCount = NativeDataLayerUtility.toInt(childrenData.getDataColumn(JSONTreeNodeDataRow.childCountIndex).getObjectValue(i), 0);
                    parentNode.addArrayChild(nodeKey, aChildCount);
                    break;
                }
                case DICTIONARY: {
                    int dChildCount = NativeDataLayerUtility.toInt(childrenData.getDataColumn(JSONTreeNodeDataRow.childCountIndex).getObjectValue(i), 0);
                    parentNode.addDictionaryChild(nodeKey, dChildCount);
                    break;
                }
                // Other types are skipped and add no child.
                default:
                    break;
            }
        }

        // The children are returned in the order that getOrderedChildren gives, not the parent
        // node itself.
        successHandler.invoke(parentNode.getOrderedChildren());
    }

    private void processJSONRootData(InMemoryDataTable nodeData, CancellationSignal cancellationSignal, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        // Checked before any work, so a cancelled request returns silently.
        if (cancellationSignal.isCancelled()) {
            return;
        }
        if (nodeData.getRowCount() == 0) {
            errorHandler.invoke(new ReportPlusError("Couldn't find root node."));
            return;
        }

        // Only the first matching row is used. ARRAY yields an array node, and any other type
        // yields a dictionary node; both carry the stored child count.
        JSONDataType jsonType = JSONTreeNodeDataRow.getJSONDataType((Double)nodeData.getDataColumn(JSONTreeNodeDataRow.dataTypeIndex).getObjectValue(0));
        int childCount = NativeDataLayerUtility.toInt(nodeData.getDataColumn(JSONTreeNodeDataRow.childCountIndex).getObjectValue(0), 0);

        if (jsonType == JSONDataType.ARRAY) {
            successHandler.invoke(JSONTreeNode.arrayNode(childCount));
        }
        else {
            successHandler.invoke(JSONTreeNode.dictionaryNode(childCount));
        }
    }

    private ArrayList<Field> getFieldListWithPathFilter(IDbDataset dataset, String jsonNodePath, int startChildNodeIndex, int maxChildNodes, boolean getRoot) {
        // Exclusive upper bound for the Index filter; for example, start 0 with max 50 keeps
        // indices 0 to 49.
        int lastChildNodeIndex = startChildNodeIndex + maxChildNodes;

        ArrayList<Field> fieldList = new ArrayList<>();

        ArrayList<DatasetField> fields = dataset.getMetadata().getFields();

        // Every dataset field is copied into a Field whose name and label are both the dataset
        // label. The filters below match those names exactly.
        for (int i = 0; i < fields.size(); i++) {
            Field field = new Field();
            field.setFieldLabel(fields.get(i).getLabel());
            field.setFieldName(fields.get(i).getLabel());
            field.setFieldType(fields.get(i).getType());
            // Limits a child page from above and sorts it ascending. processJSONChildrenData then
            // skips the rows before the start index.
            if (!getRoot && field.getFieldName().equals("Index")) {
                NumberFilter indexFilter = new NumberFilter();
                indexFilter.setRuleType(DashboardNumberRuleType.BELOW_VALUE);
                indexFilter.setValue(lastChildNodeIndex);
                indexFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);

                field.setFilter(indexFilter);
                field.setSorting(DashboardSortingType.ASC);
            }

            // Children are matched by their parent's JSON path. For the root, the Path filter
            // below selects the single root row instead.
            if (!getRoot && field.getFieldName().equals("Parent")) {
                StringFilter parentFilter = new StringFilter();

                parentFilter.setRuleType(DashboardStringRuleType.EQUALS);
                parentFilter.setValue(jsonNodePath);
                parentFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);

                field.setFilter(parentFilter);
            }
            else if (getRoot && field.getFieldName().equals("Path")) {
                // The root row is the one whose Path equals the root path from JSONPathBuilder,
                // the same value getJSONRootNode places on the request.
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
