/*
 * Serves QuickBooks Online data to the data layer in one of two ways, chosen by the item's entity
 * name. Report entities each map to a RestApiConnector built from a bundled JSON configuration.
 * Any other entity is read with a SELECT statement through QuickBooksClient, which pages the
 * results. Data loads and the connection check first fetch an OAuth token state through tokenState
 * and run their work in its callback. The returned TaskHandle gathers both the token lookup and
 * the work started after it. Schema for report entities comes from a short data load, after which
 * the connector's field list is read.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPRegex;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.CloudProviderTypeUtility;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.QuickBooksOAuthProvider;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.SchemaDataLoader;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConnector;

import java.util.ArrayList;
import java.util.HashMap;

public class QuickBooksDataProvider extends BaseDataProvider {

    @SuppressWarnings("CanBeFinal")
    private static ILogger _logger = LoggerFactory.getInstance().getLogger(QuickBooksDataProvider.class.getSimpleName());
    /**
     * A single metadata provider shared by every instance and returned by getMetadataProvider.
     */
    private static QuickBooksMetadataProvider metadataProvider = new QuickBooksMetadataProvider();
    /**
     * Rows per page that QuickBooksClient requests when paging through a non-report query.
     */
    private static int PAGE_SIZE = 100;

    /**
     * Matches a value made only of digits; isFilterSupported uses it to decide whether a filter on
     * Id can be sent.
     */
    private static CPRegex regexpId = new CPRegex("^[0-9]*$");
    /**
     * Builds one report connector from its configuration resource. In the sandbox environment the
     * production base URL inside the service URL is replaced with the sandbox base URL, so the
     * same configuration files serve both environments.
     */
    private static RestApiConnector createConnector(String fileSuffix) {
        RestApiConfiguration config = loadConfiguration(fileSuffix);
        if( QuickBooksOAuthProvider.getEnvironment().equals(QuickBooksOAuthProvider.environmentSandbox)) {
            String prodBaseUrl = QuickBooksOAuthProvider.getBaseUrl(false);
            String sandboxBaseUrl = QuickBooksOAuthProvider.getBaseUrl(true);
            config.setServiceUrl(NativeStringUtility.replace(config.getServiceUrl(), prodBaseUrl, sandboxBaseUrl));
        }
        RestApiConnector conn = new RestApiConnector(config);
        return conn;
    }

    /**
     * Reads the JSON resource named after the suffix, for example
     * "quickbooks-online-report-cashflow.json" for "cashflow". It also registers a
     * QuickBooksOnlineFieldValueReader under the "field-value-reader" key, passed as
     * "configurationExtensionsPrototypes" in the custom parameters.
     */
    private static RestApiConfiguration loadConfiguration(String fileSuffix) {
        HashMap protos = new HashMap();
        protos.put("field-value-reader", new QuickBooksOnlineFieldValueReader());

        HashMap customParams = new HashMap();
        customParams.put("configurationExtensionsPrototypes", protos);
        String cfgJsonStr = NativeConnectorsUtility.loadResource(QuickBooksDataProvider.class, "quickbooks-online-report-" + fileSuffix + ".json");
        HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
        RestApiConfiguration config = new RestApiConfiguration(cfgJson, customParams, new QuickBooksOAuthProvider(null));
        return config;
    }


    /**
     * Fills the entity-to-connector map with one connector per report entity, plus a second
     * connector for inventory valuation summary.
     */
    public QuickBooksDataProvider() {

        if( reportingEntityToConnector.size() > 0) {
            return;
        }
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityGeneralLedger, createConnector("generalledger"));
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityProfitAndLoss, createConnector("profitandloss"));
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityBalanceSheet, createConnector("balancesheet"));
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityCashFlow, createConnector("cashflow"));
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityTrialBalance, createConnector("trialbalance"));
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityAccountListDetail, createConnector("accountlistdetail"));
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityInventoryValuationSummary, createConnector("inventoryvaluationsummary"));
        // The pass 2 key is the entity name with "Pass2" appended. loadDataForProvider rebuilds
        // the same key, so both places must build it the same way.
        String pass2Name = QuickBooksProviderModel.quickBooksReportingEntityInventoryValuationSummary + "Pass2";
        reportingEntityToConnector.put(pass2Name, createConnector("inventoryvaluationsummary-pass2"));
        reportingEntityToConnector.put(QuickBooksProviderModel.quickBooksReportingEntityTransactionList, createConnector("transactionlist"));
    }

    /**
     * Maps report entity names to RestApiConnector values. It is a raw HashMap, so every lookup
     * casts. An entity missing from this map takes the SQL query path instead.
     */
    private HashMap reportingEntityToConnector = new HashMap();

    public String getProviderKey() {
        return ProviderKeys.quickBooksProviderKey;
    }


    public IMetadataProvider getMetadataProvider() {
        return metadataProvider;
    }

    public String getProviderId() {
        return this.getProviderKey();
    }

    /**
     * Holds the entity name and handler for the asynchronous success block below.
     */
    class GetSchemaState {
        public String entityName;
        public DataLayerSchemaSuccessBlock handler;
    }

    /**
     * For a report entity, the schema is found by loading data, not by asking the service for
     * metadata. It builds a ProviderDataRequest capped at getRequiredRowsForSchema rows with a
     * SchemaDataLoader, and loads it through this class's own loadData, so a token is fetched
     * first. Other entities go to the base implementation.
     */
    @Override
    public TaskHandle getSchema(final IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final GetSchemaState state = new GetSchemaState();
        state.handler = handler;
        state.entityName = QuickBooksProviderModel.entity(request.getDataSourceItem());
        if( reportingEntityToConnector.containsKey(state.entityName)) {
            // The request context copies the schema request's data sources, context and execution
            // info, so the data source lookup and the load see the same settings.
            RequestContext requestContext = new RequestContext();
            requestContext.setDataSources(request.getDataSources());
            requestContext.copyFromContext(request.getRequestContext());
            requestContext.setExecutionInfo(request.getRequestContext().getExecutionInfo());
            BaseDataSource ds = DashboardModelUtils.getDataSource(request.getDataSourceItem(), requestContext);
            ProviderDataRequest dataRequest = new ProviderDataRequest(requestContext, null, ds, request.getDataSourceItem(), request.getCacheSettings(), null, null, null, null);
            dataRequest.setMaxRows(getRequiredRowsForSchema());
            SchemaDataLoader dataLoader = new SchemaDataLoader();
            return loadData(context, dataRequest, dataLoader, new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    // The connector's fields are read only in the success block, after the load
                    // has run, and turned into the schema column list.
                    state.handler.invoke(EngineUtility.tableSchemaColumnList(((RestApiConnector)reportingEntityToConnector.get(state.entityName)).getAllFields()));
                }
            }, errorHandler);
        } else {
            return super.getSchema(context, request, state.handler, errorHandler);
        }
    }

    /**
     * Column selection and the distinct checks below are reported as unsupported for every data
     * source and item.
     */
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return false;
    }

    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field) {
        return false;
    }

    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem) { return false; }

    /**
     * Decides whether a filter can be sent to QuickBooks. A field that QuickBooksSchemeMan does
     * not list as queryable for the entity is rejected before the filter is looked at.
     */
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
        if (!QuickBooksSchemeMan.isQueryable(QuickBooksProviderModel.entity(dsItem), field.getFieldName()))
            return false;

        if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) {
            if (filter instanceof NumberFilter) {
                DashboardNumberRuleType numberRuleType = ((NumberFilter) filter).getRuleType();

                // A null rule type is logged and rejected here because a switch on a null enum
                // would throw a NullPointerException.
                if (numberRuleType == null) {
                    _logger.error("Unknown NumberRuleType {}",numberRuleType);
                    return false;
                }
                // Plain comparisons and NONE are accepted, while average, top and bottom rules are
                // not. For example ABOVE_VALUE gives true and TOP_ITEMS gives false.
                switch( numberRuleType) {
                    case ABOVE_EQUALS_VALUE:
                    case ABOVE_VALUE:
                    case BELOW_EQUALS_VALUE:
                    case BELOW_VALUE:
                    case NONE:
                        return true;
                    case ABOVE_AVERAGE:
                    case BELOW_AVERAGE:
                        return false;
                    case BOTTOM_PERCENT:
                    case TOP_ITEMS:
                    case BOTTOM_ITEMS:
                    case TOP_PERCENT:
                        return false;
                    default:
                        _logger.error("Unknown NumberRuleType {}",numberRuleType);
                        return false;
                }
            } else if (filter instanceof StringFilter) {
                DashboardStringRuleType stringRuleType = ((StringFilter) filter).getRuleType();

                if (stringRuleType == null) {
                    _logger.error("Unknown StringRuleType {}", stringRuleType);
                    return false;
                }
                // Worked cases: a field "Name" with CONTAINS gives true. Id with EQUALS "1045"
                // gives true. Id with EQUALS "10a" or with STARTS_WITH gives false. Negated rules
                // are rejected for every field.
                switch( stringRuleType) {
                    case CONTAINS:
                    case ENDS_WITH:
                    case EQUALS:
                    case NONE:
                    case STARTS_WITH:
                        // the Id field only accepts an exact match on a numeric value
                        return !field.getFieldName().equals("Id") ||
                                ((stringRuleType == DashboardStringRuleType.EQUALS) && (regexpId.matches(((StringFilter)filter).getValue()).size() == 1));
                    case NOT_CONTAINS:
                    case NOT_EQUALS:
                        return false;
                    default:
                        _logger.error("Unknown StringRuleType {}", stringRuleType);
                        return false;
                }
            } else if (filter instanceof DateTimeFilter) {
                return false;
            } else if (filter instanceof TimeFilter) {
                return false;
            } else {
                _logger.error("Unknown filter class {}", filter);
                return false;
            }
        } else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES) {
            return false;
        } else if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES) {
            return true;
        } else {
            _logger.error("Unknown filter type {}", filter.getFilterType());
            return false;
        }
    }

    /**
     * Carries the loadData arguments into the token callback.
     */
    class LoadDataState {
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Fetches the token state first. Only then does loadDataForProvider run, with the token passed
     * in as a TokenState.
     */
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final LoadDataState state = new LoadDataState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;

        return tokenState(state.context, state.request.getRequestContext(), state.request.getDataSource(), new DataLayerTaskObjectBlock() {
            @Override
            public TaskHandle invoke(Object oTs) {
                return loadDataForProvider(state.context, state.request, state.loader, (TokenState) oTs, state.handler, state.errorHandler);
            }
        }, state.errorHandler);
    }

    /**
     * State shared by the completion blocks of one load, which include the QuickBooksClient while
     * a query runs.
     */
    class LoadDataForProviderState {
        public QuickBooksReportDataLoader wrappedLoader;
        public QuickBooksClient client;
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Report entities load through their connector, with the caller's loader wrapped in a
     * QuickBooksReportDataLoader for that entity. Other entities become a SELECT query run by
     * QuickBooksClient.
     */
    private TaskHandle loadDataForProvider(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, TokenState tokenState, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final LoadDataForProviderState state = new LoadDataForProviderState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        String entityName = QuickBooksProviderModel.entity(state.request.getDataSourceItem());
        if( reportingEntityToConnector.containsKey(entityName)) {
            final TaskHandle task = new TaskHandle();
            state.wrappedLoader = new QuickBooksReportDataLoader(loader, entityName);
            // Copies the realm id from the token's user info (without user info, the data source's)
            // into the item properties, as the {realmId} of the report URLs, before any connector load.
            state.request.getDataSourceItem().getProperties().setObjectValue("realmId", tokenState.getUserInfo() != null ? tokenState.getUserInfo().resolveStringForKey("realmid") : QuickBooksProviderModel.realmId(state.request.getDataSource()));
            if(entityName.equals(QuickBooksProviderModel.quickBooksReportingEntityInventoryValuationSummary)  ) {
                // this report is loaded in two passes, each with its own connector
                state.wrappedLoader.setSupportsMultiLoading(true);
                // The wrapped loader is told it will get two passes before the first connector
                // load starts.
                state.wrappedLoader.setMultiLoadingPasses(2);
                // Pass 1 gets its own success block, which starts pass 2 on the "Pass2" connector
                // with the same request and wrapped loader. Only pass 2 receives the caller's
                // handler, so the caller hears success once, after both passes. A failure in
                // either pass goes straight to errorHandler.
                task.addInternalTask(((RestApiConnector) reportingEntityToConnector.get(entityName)).loadData(
                        state.context, state.request, state.wrappedLoader,
                        new DataLayerSuccessBlock() {
                            @Override
                            public void invoke() {
                                String pass2Name = QuickBooksProviderModel.quickBooksReportingEntityInventoryValuationSummary + "Pass2";
                                task.addInternalTask(((RestApiConnector) reportingEntityToConnector.get(pass2Name)).loadData(
                                        state.context, state.request, state.wrappedLoader,
                                        state.handler, state.errorHandler));
                            }
                        }, state.errorHandler));
            } else {
                // Any other report entity needs a single connector load that reports straight to
                // the caller's handlers.
                task.addInternalTask(((RestApiConnector) reportingEntityToConnector.get(entityName)).loadData(
                        state.context, state.request, state.wrappedLoader,
                        state.handler, state.errorHandler));
            }
            // This handle holds the connector loads, including pass 2 once it starts.
            return task;
        } else {
            // The query builder turns the request filters into the clause after SELECT. Loading
            // starts at offset 0, and the client pages through with PAGE_SIZE.
            QuickBooksSqlQueryBuilder qb = new QuickBooksSqlQueryBuilder(entityName, state.request.getFilters(), state.context, state.request.getRequestContext());
            // Built from the token, the schema minor version, PAGE_SIZE, the query prefixed with
            // "SELECT * ", the data source id and the data source's realm id. Unlike the report
            // path, this path ignores the token's user info.
            state.client = new QuickBooksClient(tokenState, QuickBooksSchemeMan.MINOR_VERSION, PAGE_SIZE,
                    "SELECT * " + qb.getQuery(0), state.request.getDataSource().getId(), QuickBooksProviderModel.realmId(state.request.getDataSource()));
            // Maps the entity's properties with the description QuickBooksSchemeMan holds for it.
            state.client.setPropertiesMapping(QuickBooksSchemeMan.entity(entityName));
            // A null maxRows is passed on as 0.
            return state.client.loadDataForEntity(state.context,
                    state.request.getRequestContext(),
                    null, null, loader, NativeNullableUtility.unwrapInt(state.request.getMaxRows(), 0), new DataLayerSuccessBlock() {
                        @Override
                        public void invoke() {
                            // Both completion blocks drop the client reference before passing on
                            // the result, so the state stops holding it once the load ends.
                            state.client = null;
                            state.handler.invoke();
                        }
                    }, new DataLayerErrorBlock() {
                        @Override
                        public void invoke(ReportPlusError e) {
                            state.client = null;
                            state.errorHandler.invoke(e);
                        }
                    });

        }
    }

    /**
     * Holds the outer handle and the callback for the token success block.
     */
    static class TokenStateState {
        public TaskHandle th;
        public DataLayerTaskObjectBlock callback;
    }
    /**
     * Starts the token lookup for the QuickBooks cloud provider type. It returns at once a handle
     * that already holds the lookup task. When the token arrives, the callback runs and its own
     * handle is added to the same outer handle, so one handle covers both steps.
     */
    private static TaskHandle tokenState(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, DataLayerTaskObjectBlock callback, DataLayerErrorBlock errorHandler) {
        final TokenStateState state = new TokenStateState();
        state.callback = callback;
        state.th = new TaskHandle();

        TaskHandle thOuter = WebBasedProvidersUtility.getTokenState(context, requestContext, dataSource, CloudProviderTypeUtility.convertTypeToString(CloudProviderType.QUICK_BOOKS), new DataLayerObjectSuccessBlock() {
            @Override
            public void invoke(Object tokenStateObject) {
                TaskHandle innerTh = state.callback.invoke(tokenStateObject);
                state.th.addInternalTask(innerTh);
            }
        }, errorHandler);
        state.th.addInternalTask(thOuter);
        return state.th;
    }

    /**
     * Distinct values are refused at once: errorHandler runs before this returns, and the handle
     * returned has no work in it.
     */
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return new TaskHandle(); // nothing to do
    }

    /**
     * Holds the request, its handlers and the running query, so the cancel block can reach the
     * query.
     */
    class VerifyConnectionState {
        public Request req;
        public ProviderVerifyConnectionRequest request;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Checks a connection by running "SELECT * FROM Preferences" with the token and the data
     * source's realm id.
     */
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final VerifyConnectionState state = new VerifyConnectionState();

        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        return tokenState(context, state.request.getContext(), state.request.getDataSource(), new DataLayerTaskObjectBlock() {
            @Override
            public TaskHandle invoke(Object oTs) {
                state.req = QuickBooksDataLayerRequests.query(state.request.getContext(),
                        (TokenState) oTs, QuickBooksProviderModel.realmId(state.request.getDataSource()), QuickBooksSchemeMan.MINOR_VERSION,
                        "SELECT * FROM Preferences",
                        null, new ObjectBlock() {
                            @Override
                            public void invoke(Object oPref) {
                                // Success needs a non-null response with a list at the key path
                                // QueryResponse, Preferences. A null response or a missing list
                                // both give the same retry message.
                                if( oPref != null) {
                                    CPJSONObject prefResp = (CPJSONObject) oPref;
                                    // The anonymous object only builds the two-element key path
                                    // list ["QueryResponse", "Preferences"].
                                    if( prefResp.resolveListForKeyPath(new Object() {
                                        public ArrayList invoke() {
                                            ArrayList ret = new ArrayList();
                                            ret.add("QueryResponse");
                                            ret.add("Preferences");
                                            return ret;
                                        };
                                    }.invoke()) != null) {
                                        state.handler.invoke();
                                    } else {
                                        state.errorHandler.invoke(new ReportPlusError("Unable to verify. Please retry in a few minutes or contact us to get support."));
                                    }
                                } else {
                                    state.errorHandler.invoke(new ReportPlusError("Unable to verify. Please retry in a few minutes or contact us to get support."));
                                }
                            }
                        }, new CloudErrorBlock() {
                            @Override
                            public void invoke(CloudError ce) {
                                // Cloud errors are turned into a ReportPlusError tied to the data
                                // source id.
                                state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(ce, state.request.getDataSource().getId()));
                            }
                        });
                        // The query starts inside the token callback, and the handle it returns
                        // cancels that query.
                        state.req.execute();
                        return new TaskHandle(new DataLayerAsyncBlock() {
                            @Override
                            public void invoke() {
                                state.req.cancel();
                            }
                        });
                    }
                }, state.errorHandler);
    }

}
