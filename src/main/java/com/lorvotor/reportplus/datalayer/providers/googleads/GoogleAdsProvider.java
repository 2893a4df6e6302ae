/*
 * Serves Google Ads data to the dashboard data layer. It resolves an OAuth token, loads the
 * resource's schema through the metadata parser, and turns a data request into a Google Ads query
 * string (SELECT, FROM, optional WHERE, ORDER BY and LIMIT). That query is wrapped in a JSON body,
 * with optional summary-row settings, and sent through GoogleAdsSearchClient, which maps response
 * JSON paths back to schema columns. As an XMLA pretender it also adds default date filters to new
 * specs and converts XMLA specs to tabular ones. Each async flow keeps its values in a small inner
 * state class captured by callbacks, and nests its tasks under one returned TaskHandle.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IXmlaDataServicePretender;
import com.lorvotor.reportplus.datalayer.IXmlaDimensionsAndMeasures;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reportplus.datalayer.providers.IXmlaToTabularDataSpecConverter;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPropertiesMapping;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements IXmlaDataServicePretender so that dimension-and-measure specs can run against the
 * Google Ads search API. The capability methods below tell callers which filters, totals and
 * distinct queries the engine may ask for.
 */
public class GoogleAdsProvider extends BaseDataProvider implements IXmlaDataServicePretender {

    // Properties
    public static String PROVIDER_NAME = "Google Ads";
    /**
     * One logger shared by every instance; it is passed to each search client and also used to log
     * load failures.
     */
    private static ILogger _logger = LoggerFactory.getInstance().getLogger("GoogleAdsProvider");

    // Fields
    private GoogleAdsMetadataProvider _metadataProvider;
    /**
     * Fetches the schema columns for a resource, keyed by itemId and data source id with the
     * request's cache settings; both getSchema and loadData go through it.
     */
    private GoogleAdsMetadataParser _metadataParser;
    /**
     * Returned by xmlaDataServiceAdapter as the dimensions-and-measures source for XMLA-style
     * specs.
     */
    private XmlaGoogleAdsDataService _dataService;
    /**
     * Used only by toTabularDataSpec to turn widget requests into tabular specs.
     */
    private IXmlaToTabularDataSpecConverter _specConverter;
    /**
     * Maps a metric field name to its FieldAggregationInfo. Only ratio metrics are stored here,
     * each marked non-aggregatable with a formula; any other name is resolved on demand in
     * getFieldAggregationInfo.
     */
    private HashMap _fieldAggregationMap;
    /**
     * Maps a resource name to the LIMIT value for its queries; a resource with no entry gets no
     * LIMIT clause.
     */
    private HashMap  _limits;
    /**
     * Maps a resource name (itemId) to the date field that initializeDataSpec filters on by
     * default. The constructor replaces this initial map through initDefaultDateFilters.
     */
    private HashMap<String, String> _defaultDateFilters = new HashMap<String, String>();

    // Methods
    public GoogleAdsProvider() {
        super();

        this._metadataProvider = new GoogleAdsMetadataProvider();
        this._metadataParser = new GoogleAdsMetadataParser();
        this._dataService = new XmlaGoogleAdsDataService();
        this._specConverter = new GoogleAdsXmlaToTabularDataSpecConverter();
        // Built before any query can run, because getFieldAggregationInfo reads this map without a
        // null check.
        this._fieldAggregationMap = createFieldAggregationMap();

        this.initLimits();
        this.initDefaultDateFilters();
    }

    private void initDefaultDateFilters() {
        this._defaultDateFilters = new HashMap<String, String>();
        // For itemId "change_event", initializeDataSpec adds a last-week "Change Range" filter on
        // this field.
        this._defaultDateFilters.put("change_event", GoogleAdsProviderModel.CHANGE_DATE);
    }

    private void initLimits() {
        this._limits = new HashMap();
        // Kept as a string because buildQuery appends it verbatim, so a change_event query ends
        // with " LIMIT 10000".
        this._limits.put("change_event", "10000");
    }

    public String getProviderKey() {
        return ProviderKeys.googleAdsProviderKey;
    }

    public IMetadataProvider getMetadataProvider() {
        return this._metadataProvider;
    }

    public String getProviderId() {
        return "GOOGLE_ADS";
    }

    /**
     * Always true, so the SELECT clause lists only the fields the request selects.
     */
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return true;
    }

    /**
     * Distinct queries are never offered, which matches loadDistinctValues always reporting an
     * error.
     */
    public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field) {
        return false;
    }

    public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
        return false;
    }

    /**
     * Decides by the field's Google Ads data type and the filter kind. Empty-value filters on
     * enums and dates, selected-value filters on dates, non-equality string rules on enums or
     * resource names, ranking and average number rules, and every TimeFilter are rejected.
     * Everything else is accepted.
     */
    public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
        // Precondition: every field passed here must carry this property, since the checks below
        // call equals on it.
        String googleAdsFieldDataType = (String)field.getProperties().getObjectValue(GoogleAdsField.dataTypeProperty);

        if(filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES && (googleAdsFieldDataType.equals(GoogleAdsField.dataType_ENUM) || googleAdsFieldDataType.equals(GoogleAdsField.dataType_DATE))) {
            return false;
        }
        else if(filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && googleAdsFieldDataType.equals(GoogleAdsField.dataType_DATE)) {
            return false;
        }
        else if((filter instanceof StringFilter) && filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE && (googleAdsFieldDataType.equals(GoogleAdsField.dataType_ENUM) ||  googleAdsFieldDataType.equals(GoogleAdsField.dataType_RESOURCE_NAME))) {
            StringFilter stringFilter = (StringFilter)filter;

            // For example, CONTAINS on an ENUM field returns false, while EQUALS and NOT_EQUALS
            // return true.
            return stringFilter.getRuleType() == DashboardStringRuleType.EQUALS || stringFilter.getRuleType() == DashboardStringRuleType.NOT_EQUALS;
        }
        else if(filter instanceof NumberFilter) {
            // Only these ranking and average rules are rejected; any other number rule leaves the
            // switch and reaches the final true.
            switch(((NumberFilter)filter).getRuleType()) {
                case TOP_ITEMS:
                case TOP_PERCENT:
                case ABOVE_AVERAGE:
                case BELOW_AVERAGE:
                case BOTTOM_ITEMS:
                case BOTTOM_PERCENT:
                    return false;
            }
        }else if (filter instanceof TimeFilter){
            // Every TimeFilter is refused, whatever the field's data type.
            return false;
        }

        // Reached by all remaining cases, such as a rule filter on a plain string field or a
        // selected-values filter on an enum.
        return true;
    }

    /**
     * Besides returning false, it sends a localized message to errorHandler, so callers get the
     * reason as well as the answer.
     */
    public boolean areTotalsSupported(BaseDataSource ds, TabularDataSpec dataSpec, ArrayList<Field> selectedFields, DataLayerErrorBlock errorHandler) {
        if (hasAggregatableMeasure(dataSpec.getSummarizationSpec(), dataSpec.getDataSourceItem())) {
            return true;
        } else {
            errorHandler.invoke(new ReportPlusError(NativeDataLayerLocalizeUtil.localizeWithContext(this, "XmlaPretenderProviderNoGrandTotalToShow")));
            return false;
        }
    }
    /**
     * Determines if at least one measure field in the specified summarization specification
     * can be aggregated.
     */
    private boolean hasAggregatableMeasure(SummarizationSpec sspec, BaseDataSourceItem dsi) {
        // Calculated value fields are skipped; only fields read straight from Google Ads are
        // checked.
        for (SummarizationValueField vf : sspec.getNonCalculatedValueFields()) {
            // Ratio metrics come back from the map as not aggregatable, so a spec whose only
            // measure is metrics.ctr reports no totals, while adding metrics.clicks makes totals
            // available.
            FieldAggregationInfo aggInfo = this.getFieldAggregationInfo(dsi, vf.getFieldName());
            if (aggInfo != null && aggInfo.getAggregatable())
                return true;
        }
        return false;
    }

    /**
     * Holds the getSchema arguments so the nested anonymous callbacks can reach them after the
     * token lookup finishes.
     */
    class GetSchemaState {
        public TaskHandle mainTask;
        public IDataLayerContext context;
        public ProviderSchemaRequest request;
        public DataLayerSchemaSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * Resolves the token state for the data source first, then asks the metadata parser for the
     * item's columns and passes them unchanged to the handler. Errors from either step go to the
     * same errorHandler.
     */
    public TaskHandle getSchema(final IDataLayerContext context, ProviderSchemaRequest request, final DataLayerSchemaSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetSchemaState state = new GetSchemaState();
        state.context = context;
        state.request = request;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // Builds a request context from the request's data sources, context and execution info, so
        // that the lookup below can find the data source that owns the item.
        RequestContext requestContext = new RequestContext();
        requestContext.setDataSources(state.request.getDataSources());
        requestContext.copyFromContext(state.request.getRequestContext());
        requestContext.setExecutionInfo(state.request.getRequestContext().getExecutionInfo());
        BaseDataSource ds = DashboardModelUtils.getDataSource(state.request.getDataSourceItem(), requestContext);

        // Created before the token task starts, because the metadata task is added to this same
        // handle from inside the token callback; cancelling the returned handle then reaches both
        // steps.
        state.mainTask = new TaskHandle();
        state.mainTask.addInternalTask(WebBasedProvidersUtility.getTokenState(state.context, state.request.getRequestContext(), ds, PROVIDER_NAME, new DataLayerObjectSuccessBlock() {
            public void invoke(final Object tokenStateObject) {
                final TokenState tokenState = (TokenState)tokenStateObject;

                // itemId names the Google Ads resource whose columns are fetched.
                final String itemId = (String)state.request.getDataSourceItem().getProperties().getObjectValue("itemId");

                state.mainTask.addInternalTask(GoogleAdsProvider.this._metadataParser.getMetadata(state.context, state.request.getCacheSettings(), itemId, state.request.getDataSourceItem().getDataSourceId(), tokenState, new ObjectBlock() {

                    public void invoke(Object obj) {
                        final ArrayList<TableSchemaColumn> schema = (ArrayList<TableSchemaColumn>)obj;
                        state.handler.invoke(schema);
                    }
                }, state.errorHandler));
            }
        }, state.errorHandler));

        return state.mainTask;
    }


    /**
     * Carries the auth token, customer ids and the inner task across the authentication, metadata
     * and getData steps of loadData.
     */
    class LoadDataState {
        public AuthenticationToken authenticationToken;
        public TokenState tokenState;
        public String customerId, managerCustomerId;
        public String itemId;
        public TaskHandle innerTask;

        public IDataLayerContext context;
        public ProviderDataRequest request;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Runs three steps in order: authentication, metadata lookup, then getData with the resulting
     * schema. The schema is needed so that getData can map response JSON to columns.
     */
    public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {

        final LoadDataState state = new LoadDataState();
        state.context = context;
        state.request = request;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;

        return ProvidersHelper.runWithAuthenticationInfo(state.context, state.request.getRequestContext(),
                state.request.getDataSource(), true, new DataLayerAuthenticatedSuccessBlock() {
                    public TaskHandle invoke(AuthenticationInfo authenticationInfo) {
                        // Only token-based credentials work here; any other kind reports an error
                        // and returns an empty handle.
                        if (!(authenticationInfo instanceof AuthenticationToken)) {
                            state.errorHandler.invoke(new ReportPlusError("Invalid credentials type for " + PROVIDER_NAME));
                            return new TaskHandle();
                        }

                        state.authenticationToken = (AuthenticationToken)authenticationInfo;
                        state.tokenState = state.authenticationToken.getTokenState();

                        // Both customer ids come from the data source item properties and are
                        // handed to the search client; itemId picks the resource to query.
                        state.customerId = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.customerIdPropertyName);
                        state.managerCustomerId = (String)state.request.getDataSourceItem().getProperties().getObjectValue(EngineConstants.managerCustomerIdPropertyName);
                        state.itemId = (String)state.request.getDataSourceItem().getProperties().getObjectValue("itemId");

                        // Returned to the authentication helper. The metadata and getData tasks
                        // are attached to it so that cancelling it reaches the active request.
                        state.innerTask = new TaskHandle();
                        state.innerTask.addInternalTask(GoogleAdsProvider.this._metadataParser.getMetadata(state.context, state.request.getCacheSettings(), state.itemId, state.request.getDataSourceItem().getDataSourceId(), state.tokenState, new ObjectBlock() {

                            public void invoke(Object obj) {
                                final ArrayList<TableSchemaColumn> schema = (ArrayList<TableSchemaColumn>)obj;

                                // A missing maxRows is unwrapped to 0 before it is passed to the
                                // search client.
                                int maxRows = NativeDataLayerUtility.unwrapInt(state.request.getMaxRows(), 0);
                                state.innerTask.addInternalTask(getData(state.context, state.request.getRequestContext(), state.customerId, state.managerCustomerId, state.itemId, state.request, state.loader, schema, maxRows, state.tokenState, state.authenticationToken, state.handler, state.errorHandler));
                            }
                        }, state.errorHandler));

                        return state.innerTask;
                    }
                }, state.errorHandler);
    }

    /**
     * Returns the data service, which answers dimension and measure lookups for XMLA-style specs.
     */
    public IXmlaDimensionsAndMeasures xmlaDataServiceAdapter() {
        return this._dataService;
    }

    /**
     * Works synchronously: it appends default date filters to the spec, calls the handler at once
     * and returns a new, empty handle.
     */
    public TaskHandle initializeDataSpec(IDataLayerContext context, RequestContext requestContext, XmlaDataSpec xmlaSpec, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // Items flagged with a date segment get a last-month filter on the date segment, tagged
        // with the DATE data type property.
        if(xmlaSpec.getDataSourceItem().getProperties().getBoolValue(GoogleAdsProviderModel.HAS_DATE_SEGMENT, false)) {
            XmlaDimensionElement element = DashboardModelUtils.createXmlaDateFilter(GoogleAdsProviderModel.SEGMENTS_DATE, "Date", DashboardDateRuleType.LAST_MONTH);
            element.getProperties().setObjectValue(GoogleAdsField.dataTypeProperty, "DATE");
            xmlaSpec.getDataFilters().add(element);
        }

        final String itemId = (String)xmlaSpec.getDataSourceItem().getProperties().getObjectValue("itemId");
        // Runs independently of the check above, so an item can receive both default filters.
        if(itemId != null && this._defaultDateFilters.containsKey(itemId)) {
            XmlaDimensionElement element = DashboardModelUtils.createXmlaDateFilter(this._defaultDateFilters.get(itemId), "Change Range", DashboardDateRuleType.LAST_WEEK);
            xmlaSpec.getDataFilters().add(element);
        }

        handler.invoke();

        return new TaskHandle();
    }

    /**
     * Delegates entirely to the converter; null is passed as its third argument.
     */
    public TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest request, boolean pivotTableSourceDataRequest, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        return this._specConverter.getTabularDataSpecForRequest(context, request, null, handler, errorHandler);
    }

    /**
     * Returns a value that indicates whether the query represented by the specified provider data request
     * can be used to obtain both detail records and grand total.
     */
    private boolean isQueryOnlyGrandTotal(ProviderDataRequest request) {
        // True when every selected field is a metric. For example, clicks plus impressions gives
        // true, while adding campaign.name gives false. An empty selection also gives true.
        for (Field field : request.getSelectedFields()) {
            if (!GoogleAdsProviderModel.isMetricFieldName(field.getFieldName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the search client and its retainer reachable from the completion callbacks.
     */
    class GetDataState {
        public GoogleAdsSearchClient searchClient;
        public AsyncObjectRetainer retainer;

        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Builds the query, wraps it in a JSON body, configures a search client with the column
     * mapping and iteration depth, then starts loading into the loader. The returned task owns the
     * load.
     */
    private TaskHandle getData(IDataLayerContext context, RequestContext requestContext, String customerId, String managerCustomerId, String googleAdsItemId, ProviderDataRequest request, IDataLoader loader, ArrayList<TableSchemaColumn> schema, int maxRows, TokenState tokenState, AuthenticationToken authToken, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final GetDataState state = new GetDataState();
        state.handler = handler;
        state.errorHandler = errorHandler;

        TaskHandle task = new TaskHandle();

        // A null selection is rejected before any query is built, and the task is returned without
        // any work attached.
        if (request.getSelectedFields() == null) {
            state.errorHandler.invoke(new ReportPlusError("Google Ads API does not allow no fields selection."));
            return task;
        }

        boolean showGrandTotals = false;
        if (request.getDataSourceItem().getProperties().containsKey("ShowGrandTotals"))
            showGrandTotals = request.getDataSourceItem().getProperties().getBoolValue("ShowGrandTotals");

        // buildQuery has already reported its own error when it returns null, so this method only
        // stops.
        String query = buildQuery(request, googleAdsItemId, context, state.errorHandler);
        if (query == null)
            return task;

        // The request body is a JSON object whose "query" key holds the query string, with
        // "search_settings" added below when needed.
        HashMap<String, Object> queryJson = new HashMap<String, Object>();
        queryJson.put("query", query);

        boolean queryOnlyGrandTotal = isQueryOnlyGrandTotal(request);
        // Must run after the grand-total check, because omit_results is set only for metric-only
        // queries.
        includeSummaryRequest(queryJson, request, queryOnlyGrandTotal);

        String queryJsonStr = NativeDataLayerUtility.serializeToJson(queryJson, state.errorHandler);

        state.searchClient = new GoogleAdsSearchClient(customerId, managerCustomerId, authToken, queryJsonStr);
        // The mapping tells the client which JSON path feeds each selected column and which values
        // need converting.
        state.searchClient.setPropertiesMapping(getPropertiesMapping(schema, request.getSelectedFields()));
        state.searchClient.setLogger(_logger);
        // The iteration depth is 0 only when the query requests only the grand total
        if (queryOnlyGrandTotal)
            state.searchClient.setIterationDepth(0);
        else
            state.searchClient.setIterationDepth(1);

        // Keeps the search client alive while the asynchronous load runs; both callbacks release
        // it before passing the result on.
        state.retainer = AsyncObjectRetainer.createRetainer();
        state.retainer.retainObject(state.searchClient);

        ArrayList<String> selectedFieldsList = getSelectedFieldsList(request);
        task.addInternalTask(state.searchClient.loadDataForEntity(context, requestContext, null, selectedFieldsList, loader, maxRows, new DataLayerSuccessBlock() {
            public void invoke() {
                state.retainer.stopRetainingObject(state.searchClient);
                state.handler.invoke();
            }
        }, new DataLayerErrorBlock() {
            public void invoke(ReportPlusError error) {
                state.retainer.stopRetainingObject(state.searchClient);

                _logger.error("Error in GetData: {}", error.getErrorMessage());
                state.errorHandler.invoke(error);
            }
        }));

        return task;
    }

    /**
     * Determines whether the specified field can be aggregated, that it is there is a guarantee
     * that the aggregated value will be calculated correctly in all possible cases.
     */
    private static boolean isSafeAggregationMetric(String metric) {
        return metric.equals("metrics.active_view_impressions") ||
        metric.equals("metrics.active_view_measurable_cost_micros") ||
        metric.equals("metrics.active_view_measurable_impressions") ||
        metric.equals("metrics.all_conversions") ||
        metric.equals("metrics.all_conversions_by_conversion_date") ||
        metric.equals("metrics.all_conversions_from_click_to_call") ||
        metric.equals("metrics.all_conversions_from_directions") ||
        metric.equals("metrics.all_conversions_from_menu") ||
        metric.equals("metrics.all_conversions_from_order") ||
        metric.equals("metrics.all_conversions_from_other_engagement") ||
        metric.equals("metrics.all_conversions_from_store_visit") ||
        metric.equals("metrics.all_conversions_from_store_website") ||
        metric.equals("metrics.all_conversions_value") ||
        metric.equals("metrics.all_conversions_value_by_conversion_date") ||
        metric.equals("metrics.clicks") ||
        metric.equals("metrics.combined_clicks") ||
        metric.equals("metrics.combined_queries") ||
        metric.equals("metrics.conversions") ||
        metric.equals("metrics.conversions_by_conversion_date") ||
        metric.equals("metrics.conversions_value") ||
        metric.equals("metrics.conversions_value_by_conversion_date") ||
        metric.equals("metrics.cost_micros") ||
        metric.equals("metrics.cross_device_conversions") ||
        metric.equals("metrics.current_model_attributed_conversions") ||
        metric.equals("metrics.current_model_attributed_conversions_value") ||
        metric.equals("metrics.engagements") ||
        metric.equals("metrics.gmail_forwards") ||
        metric.equals("metrics.gmail_saves") ||
        metric.equals("metrics.gmail_secondary_clicks") ||
        metric.equals("metrics.hotel_eligible_impressions") ||
        metric.equals("metrics.impressions") ||
        metric.equals("metrics.impressions_from_store_reach") ||
        metric.equals("metrics.interactions") ||
        metric.equals("metrics.invalid_clicks") ||
        metric.equals("metrics.message_chats") ||
        metric.equals("metrics.message_impressions") ||
        metric.equals("metrics.organic_clicks") ||
        metric.equals("metrics.organic_impressions") ||
        metric.equals("metrics.organic_queries") ||
        metric.equals("metrics.phone_calls") ||
        metric.equals("metrics.phone_impressions") ||
        metric.equals("metrics.sk_ad_network_conversions") ||
        metric.equals("metrics.video_views") ||
        metric.equals("metrics.view_through_conversions");
    }

    private ArrayList<String> getSelectedFieldsList(ProviderDataRequest request) {
        return WebBasedProvidersUtility.getFieldNames(request.getSelectedFields());
    }

    /**
     * Returns the configured LIMIT for the resource, or null so that buildQuery leaves the clause
     * out.
     */
    private String getQueryLimit(String resourceName) {
        if (this._limits.containsKey(resourceName))
            return (String)this._limits.get(resourceName);

        return null;
    }

    /**
     * Lets the anonymous error callback hand an error back to buildQuery.
     */
    class BuildQueryState {
        public ReportPlusError processingError;
    }

    /**
     * For a selection of campaign.name and metrics.clicks sorted DESC on resource campaign, with
     * no WHERE result, this yields "SELECT campaign.name,metrics.clicks FROM campaign ORDER BY
     * metrics.clicks DESC". Errors are reported once through errorHandler, and null is returned.
     */
    private String buildQuery(ProviderDataRequest request, String resourceName, IDataLayerContext dataLayerContext, DataLayerErrorBlock errorHandler) {
        final BuildQueryState state = new BuildQueryState();
        state.processingError = null;
        // Filter errors are captured here instead of being forwarded, so the error is sent once
        // after all parts are built; if several occur, only the last one is kept.
        DataLayerErrorBlock processingErrorHandler = new DataLayerErrorBlock() {
            public void invoke(ReportPlusError error) {
                state.processingError = error;
            }
        };

        ArrayList<String> selectedFieldsList = getSelectedFieldsList(request);

        String querySelect = getQuerySelect(selectedFieldsList, request.getFilters());
        String queryWhere = getQueryWhere(request.getFilters(), dataLayerContext, request.getRequestContext(), processingErrorHandler);
        String queryOrderBy = getQueryOrderBy(request.getSelectedFields());
        String queryLimit = getQueryLimit(resourceName);

        if (state.processingError != null) {
            errorHandler.invoke(state.processingError);
            return null;
        }

        StringBuilder query = NativeStringUtility.createStringBuilder();
        query.append("SELECT ");
        query.append(querySelect);
        query.append(" FROM ");
        query.append(resourceName);

        // A null WHERE result leaves the clause out entirely.
        if (queryWhere != null) {
            query.append(" WHERE ");
            query.append(queryWhere);
        }
        if (queryOrderBy != null) {
            query.append(" ORDER BY ");
            query.append(queryOrderBy);
        }
        if (queryLimit != null) {
            query.append(" LIMIT ");
            query.append(queryLimit);
        }

        return NativeStringUtility.getStringFromBuilder(query);
    }

    /**
     * Joins the selected fields with commas, then appends non-date segment fields that are used
     * only in filters. For example, selecting metrics.clicks with a filter on a non-date segment
     * gives "metrics.clicks," followed by that segment. Date segments are never appended this way.
     */
    private String getQuerySelect(ArrayList<String> selectedFieldsList, ArrayList<Field> filters) {
        StringBuilder selectValueBuilder = new StringBuilder();
        for (String fieldName : selectedFieldsList) {
            if (!NativeDataLayerUtility.isStringBuilderEmpty(selectValueBuilder))
                selectValueBuilder.append(",");

            selectValueBuilder.append(fieldName);
        }

        // Also select the non-date segment fields used in filters that are not selected yet.
        for (Field field : filters) {
            if (GoogleAdsProviderModel.isSegmentFieldName(field.getFieldName()) && !GoogleAdsProviderModel.isDateSegment(field.getFieldName())) {
                // Prevents a segment that is both selected and filtered from appearing twice in
                // the SELECT list.
                if (!fieldIsAlreadySelected(selectedFieldsList, field.getFieldName())) {
                    if (!NativeDataLayerUtility.isStringBuilderEmpty(selectValueBuilder))
                        selectValueBuilder.append(",");

                    selectValueBuilder.append(field.getFieldName());
                }
            }
        }

        return NativeDataLayerUtility.getStringFromBuilder(selectValueBuilder);
    }

    private boolean fieldIsAlreadySelected(ArrayList<String> selectedFields, String fieldName) {
        for (String name : selectedFields) {
            if (name.equals(fieldName))
                return true;
        }
        return false;
    }

    /**
     * The filter builder collects its clause while processing the filters; errors go to the
     * handler, which in buildQuery is the capturing callback.
     */
    private static String getQueryWhere(ArrayList<Field> filters, IDataLayerContext dataLayerContext, RequestContext requestContext, DataLayerErrorBlock errorHandler) {
        GoogleAdsFilterBuilder filterBuilder = new GoogleAdsFilterBuilder(dataLayerContext, requestContext);
        filterBuilder.processFilters(filters, errorHandler);
        return filterBuilder.getFilterValue();
    }

    /**
     * Walks the fields in selection order and skips unsorted ones; any sorting other than ASC is
     * written as DESC. For example, a DESC on clicks and an ASC on name give "metrics.clicks DESC,
     * campaign.name ASC". Returns null when nothing is sorted.
     */
    private String getQueryOrderBy(ArrayList<Field> fields) {
        StringBuilder orderBy = NativeStringUtility.createStringBuilder();

        for (Field field : fields) {
            if (field.getSorting() == DashboardSortingType.NONE)
                continue;

            if (NativeStringUtility.getStringBuilderLength(orderBy) > 0)
                orderBy.append(", ");

            orderBy.append(field.getFieldName());
            if (field.getSorting() == DashboardSortingType.ASC)
                orderBy.append(" ASC");
            else
                orderBy.append(" DESC");
        }

        if (NativeStringUtility.getStringBuilderLength(orderBy) > 0)
            return NativeStringUtility.getStringFromBuilder(orderBy);
        else
            return null;
    }

    /**
     * For each selected field found in the schema, it splits the column name on "." and runs each
     * part through convertResourceName to build the JSON path into a response row. Selected fields
     * with no schema column get no mapping.
     */
    private static JSONPropertiesMapping getPropertiesMapping(ArrayList<TableSchemaColumn> schema, ArrayList<Field> selectedFields) {
        JSONPropertiesMapping mapping = new JSONPropertiesMapping();

        for (Field field : selectedFields) {
            TableSchemaColumn column = findSchemaColumn(field.getFieldName(), schema);
            if (column != null) {
                ArrayList path = new ArrayList();

                String[] nameComponents = NativeStringUtility.split(column.getName(), ".");
                for (int i = 0; i < nameComponents.length; i++) {
                    String comp = nameComponents[i];
                    String pathElem = convertResourceName(comp);

                    path.add(new JSONPathElement(pathElem));
                }

                JSONProperty property = mapping.addPathProperty(path, column.getName(), true, column.getType());
                // Set label of property to be the same as the label of the schema column.
                property.setLabel(column.getLabel());

                // The micros conversion is checked first, so a field needing it never gets the
                // array converter, even if it is flagged as an array.
                if (GoogleAdsMicrosToCurrencyConverter.fieldNeedsConversion(column.getName())) {
                    property.setValueConverter(GoogleAdsMicrosToCurrencyConverter.instance);

                } else if(column.getProperties().getBoolValue(GoogleAdsField.dataType_IsArray, false)) {
                    property.setValueConverter(GoogleAdsArrayConverter.instance);
                }
            }
        }

        return mapping;
    }

    /**
     * Linear, case-sensitive scan; returns the first column with the exact name, or null.
     */
    private static TableSchemaColumn findSchemaColumn(String name, ArrayList<TableSchemaColumn> schema) {
        for (int i = 0; i < schema.size(); i++) {
            TableSchemaColumn column = schema.get(i);
            if (column.getName().equals(name))
                return column;
        }

        return null;
    }

    /**
     * Asks for a summary row whenever any metric is selected, and also omits the detail rows when
     * only metrics are selected. For example, metrics alone set both return_summary_row and
     * omit_results, campaign.name plus clicks sets only return_summary_row, and no metrics adds no
     * search_settings.
     */
    private void includeSummaryRequest(HashMap queryJson, ProviderDataRequest request, boolean queryOnlyGrandTotal) {
        boolean hasMetrics = false;
        for (Field field : request.getSelectedFields()) {
            if (GoogleAdsProviderModel.isMetricFieldName(field.getFieldName())) {
                hasMetrics = true;
                break;
            }
        }

        if (hasMetrics) {
            HashMap searchSettings = new HashMap();
            searchSettings.put("return_summary_row", true);
            if (queryOnlyGrandTotal)
                searchSettings.put("omit_results", true);

            queryJson.put("search_settings", searchSettings);
        }
    }

    /**
     * Keeps the first underscore-separated part as is and, for each later part, upper-cases its
     * first character before appending the rest from the substring call. A name without
     * underscores is returned unchanged.
     */
    private static String convertResourceName(String name) {
        String[] components = NativeStringUtility.split(name, "_");
        StringBuilder builder = NativeStringUtility.createStringBuilder();
        builder.append(components[0]);
        for (int i = 1; i < components.length; ++i) {
            String comp = components[i];
            builder.append(StringHelper.toUpperCaseInvariant(NativeStringUtility.substring(comp, 0, 1)));
            builder.append(NativeStringUtility.substring(comp, 1, comp.length() - 1));
        }

        return NativeStringUtility.getStringFromBuilder(builder);
    }

    /**
     * Always reports "Not supported" and returns an empty handle, in line with isDistinctSupported
     * returning false.
     */
    public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not supported"));
        return new TaskHandle();
    }


    /**
     * Holds the request key so the cancel task can stop the customers request later.
     */
    class VerifyConnectionState{
        public TaskHandle mainTask;
        public String key;

        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }
    /**
     * A connection counts as valid when a customers request made with the resolved token succeeds;
     * the response content is not examined. Failures are translated by handleError.
     */
    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final VerifyConnectionState state = new VerifyConnectionState();
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.mainTask = new TaskHandle();

        state.mainTask.addInternalTask(WebBasedProvidersUtility.getTokenState(context, request.getContext(), request.getDataSource(), PROVIDER_NAME, new DataLayerObjectSuccessBlock() {

            public void invoke(Object tokenStateObject) {
                TokenState tokenState = (TokenState)tokenStateObject;

                // This local request shadows the method parameter of the same name from here on.
                OAuthRequestBase request = new GoogleAdsCustomersRequest(tokenState, new RequestSuccessBlock() {

                    public void invoke(RequestBase request, Object response) {
                        state.handler.invoke();
                    }
                }, new RequestErrorBlock() {

                    public void invoke(RequestBase request, CloudError error) {
                        handleError(error, state.errorHandler);
                    }
                });

                // The key from executeReq is saved before the cancel task is registered, so
                // cancelling mainTask cancels the request that is already in flight.
                state.key = executeReq(request);
                state.mainTask.addInternalTask(new TaskHandle(new DataLayerAsyncBlock()  {
                    public void invoke() {
                        cancelReq(state.key);
                    }
                }));
            }
        }, state.errorHandler));

        return state.mainTask;
    }

    /**
     * A message that looks like a JSON object is parsed, and its "error" value is used directly
     * when it is a string, or via its "message" key otherwise. For example,
     * {"error":{"message":"x"}} gives "x". Any other message becomes the localized generic error.
     */
    private void handleError(CloudError error, DataLayerErrorBlock handler) {
        String rpErrorMsg;

        if (NativeStringUtility.startsWith(error.getErrorMessage(), "{") && NativeStringUtility.endsWith(error.getErrorMessage(), "}")) {
            CPJSONObject jsonObject = CPJSONObject.createFromString(error.getErrorMessage());
            Object errObj = jsonObject.resolveObjectForKey("error");

            if (errObj instanceof String)
                rpErrorMsg = (String)errObj;
            else {
                CPJSONObject errorJson = CPJSONObject.createFromJSONObject(errObj);
                rpErrorMsg = errorJson.resolveStringForKey("message");
            }

            handler.invoke(new ReportPlusError(rpErrorMsg));
        } else {
            handler.invoke(new ReportPlusError(NativeDataLayerLocalizeUtil.localizeWithContext(this, "GENERIC_ERROR")));
        }
    }

    /**
     * Creates the field aggregation map
     */
    private HashMap createFieldAggregationMap() {
        HashMap dict = new HashMap();

        dict.put("metrics.ctr", new FieldAggregationInfo("metrics.ctr", false,
                "[metrics.clicks]/[metrics.impressions]"));

        dict.put("metrics.average_cpc", new FieldAggregationInfo("metrics.average_cpc", false,
                "[metrics.cost_micros]/[metrics.clicks]"));

        dict.put("metrics.average_cost", new FieldAggregationInfo("metrics.average_cost", false,
                "[metrics.cost_micros]/[metrics.interactions]"));

        dict.put("metrics.average_cpm", new FieldAggregationInfo("metrics.average_cpm", false,
                "[metrics.cost_micros]/[metrics.impressions]*1000"));

        dict.put("metrics.cost_per_all_conversions", new FieldAggregationInfo("metrics.cost_per_all_conversions", false,
                "[metrics.cost_micros]/[metrics.all_conversions]"));

        dict.put("metrics.cost_per_conversion", new FieldAggregationInfo("metrics.cost_per_conversion", false,
                "[metrics.cost_micros]/[metrics.conversions]"));

        dict.put("metrics.engagement_rate", new FieldAggregationInfo("metrics.engagement_rate", false,
                "[metrics.engagements]/[metrics.impressions]"));

        dict.put("metrics.interaction_rate", new FieldAggregationInfo("metrics.interaction_rate", false,
                "[metrics.interactions]/[metrics.impressions]"));

        return dict;
    }

    /**
     * Returns information about the aggregation of the specified value field.
     */
    public FieldAggregationInfo getFieldAggregationInfo(BaseDataSourceItem dsi, String valueFieldName) {
        if (this._fieldAggregationMap.containsKey(valueFieldName))
            return (FieldAggregationInfo)this._fieldAggregationMap.get(valueFieldName);

        boolean aggregatable = isSafeAggregationMetric(valueFieldName);
        return new FieldAggregationInfo(valueFieldName, aggregatable, null);
    }

    /**
     * Returns extra fields the query must include, or null if none are needed. The main resource's
     * resource_name is added only when the selection mixes non-metric fields with at least one
     * unsafe metric and lacks that field. For itemId campaign, campaign.name plus metrics.ctr
     * yields [campaign.resource_name], while campaign.name plus metrics.clicks yields null.
     */
    public ArrayList<Field> requiresId(ProviderDataRequest request) {

        ArrayList<Field> fields = request.getSelectedFields();
        String mainResource = (String)request.getDataSourceItem().getProperties().getObjectValue("itemId");

        // Determine whether the selected fields are only metrics, whether all metrics can be safely
        // aggregated and whether the main resource id is already selected.
        boolean hasOnlyMetrics = true;
        // Stays true when no metric is selected at all, so a selection without metrics also
        // returns null below.
        boolean metricsAreAllSafe = true;
        boolean hasSomeMetric = false;
        boolean hasMainResourceId = false;
        for (Field field : fields) {
            boolean isMetricField = GoogleAdsProviderModel.isMetricFieldName(field.getFieldName());
            hasOnlyMetrics = hasOnlyMetrics && isMetricField;
            if (isMetricField && !isSafeAggregationMetric(field.getFieldName()))
                metricsAreAllSafe = false;
            hasSomeMetric = hasSomeMetric || isMetricField;
            // Matches the exact name itemId + ".resource_name", the same name that is added below
            // when it is missing.
            hasMainResourceId = hasMainResourceId || field.getFieldName().equals(mainResource + ".resource_name");
        }

        if (hasMainResourceId || hasOnlyMetrics || metricsAreAllSafe)
            return null;
        
        ArrayList<Field> requiredIds = new ArrayList<>();

        // Add the resource name field of the main resource
        Field fieldId = new Field(mainResource + ".resource_name", DashboardDataType.STRING1);
        requiredIds.add(fieldId);

        return requiredIds;
    }
}
