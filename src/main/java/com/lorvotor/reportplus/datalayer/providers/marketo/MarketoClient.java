/*
 * Connects to Marketo through an OAuth provider: it checks the connection, runs a bulk export, and
 * serves as a paged JSON client. A bulk export is a chain of asynchronous calls.
 * getDataFromExportJob creates the job, enqueueExportJob queues it, waitJobExportCompleted and
 * processWaitExportJobResponse poll its status on a timer, and loadDataFromJobExport downloads the
 * CSV. Each step copies its arguments and callbacks into a small state object so the anonymous
 * handlers can pass them to the next step. Every request takes its base URL from oauthProvider and
 * is authenticated with getTokenState(). Paging for the inherited JSON reads relies on the
 * constructor settings together with createRequest and getNextPageParameter.
 */
package com.lorvotor.reportplus.datalayer.providers.marketo;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CPTimer;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPushEventHandlerWithInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Subclass of JSONClient whose paging follows a token rather than a numeric offset; the
 * constructor's settings and the two overrides at the bottom must stay consistent with each other.
 */
class MarketoClient extends JSONClient {

    /**
     * One logger shared by all instances; it is used only on error paths.
     */
    private static ILogger logger = LoggerFactory.getInstance().getLogger("MarketoClient");

    /**
     * Set once in the constructor; it supplies the base URL and authentication for every request
     * this client builds.
     */
    private MarketoOAuthProvider oauthProvider;

    /**
     * Up to 300 rows are requested per page, sent as batchSize. The token is read from the
     * nextPageToken attribute of each reply and sent back under the same parameter name. Property
     * selection is turned off, and date-time values use a literal Z suffix.
     */
    public MarketoClient(MarketoOAuthProvider oauthProvider){
        this.oauthProvider = oauthProvider;
        setPageSize(300);
        setOffsetResultAttributeName("nextPageToken");
        setOffsetParameterName("nextPageToken");
        setLimitParameterName("batchSize");
        setSupportsPropertySelection(false);
        setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        setDateFormat("yyyy-MM-dd");

        // The paging-key list is built after setOffsetResultAttributeName because it reads that
        // name back; it holds only nextPageToken, which is the key getNextPageParameter later
        // looks up in pagingInfo.
        setJSONKeysForPagingInfo(new ArrayList<String>());
        getJSONKeysForPagingInfo().add(getOffsetResultAttributeName());
    }

    /**
     * Carries the client and callbacks of one verifyConnection call into its anonymous handlers.
     */
    class VerifyConnectionState {
        public MarketoClient client;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Issues GET rest/v1/lists.json as a cheap authenticated probe. A transport failure is logged
     * and reported with a fixed message; a reply is passed on to processVerifyConnectionResponse.
     */
    public void verifyConnection(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final VerifyConnectionState state = new VerifyConnectionState();
        state.handler = handler;
        state.errorHandler = errorHandler;

        final String path = "rest/v1/lists.json";
        state.client = this;
        HttpRequestBuilder.create(this.oauthProvider, getTokenState())
                .setURL(this.oauthProvider.getBaseUrl())
                .appendStringToURL(path)
                .setHttpMethod(SessionHTTPMethod.GET)
                .setSuccessHandler(new ObjectBlock() {
                    @Override
                    public void invoke(Object value) {
                        state.client.processVerifyConnectionResponse(value, state.handler, state.errorHandler);
                    }
                })
                .setErrorHandler(new CloudErrorBlock() {
                    @Override
                    public void invoke(CloudError e) {
                        logger.error("Marketo: Couldn't verify connection. Details: {}", e);
                        state.errorHandler.invoke(new ReportPlusError("Marketo: verify connection failed"));
                    }
                })
                .buildAndExecute();
    }

    /**
     * The response is cast straight to CPJSONObject, so the success handler must deliver parsed
     * JSON. A null reply gives a generic error, and a false success flag gives the message built
     * by getErrorMessage. Only a true flag calls the handler, which receives no value.
     */
    private void processVerifyConnectionResponse(Object response, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        CPJSONObject json = response != null ? (CPJSONObject) response : null;
        if (json == null) {
            errorHandler.invoke(new ReportPlusError("Marketo: verify connection failed"));
            return;
        }

        // The success flag in the body decides the outcome; a reply that arrived over the network
        // can still describe a failure.
        boolean success = json.resolveBoolForKey("success");
        if (!success) {
            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, getErrorMessage(json), null));
            return;
        }

        handler.invoke();
    }

    /**
     * Carries one export request's context, entity and callbacks through the create-job callback.
     */
    class GetDataFromExportJobState{
        public MarketoClient client;
        public RequestContext requestContext;
        public String entity;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Checks the input in order: the entity, then the presence of the from and to parameters, then
     * the date order, then the span. The first failing check reports through errorHandler and
     * returns, so no request is sent. Only after all checks pass is the export job created with a
     * POST; its reply goes on to processCreateExportJobResponse.
     */
    public void getDataFromExportJob(RequestContext requestContext, String entity, ArrayList fieldProperties, NativeTypedDictionary parameters, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {

        final GetDataFromExportJobState state = new GetDataFromExportJobState();
        state.requestContext = requestContext;
        state.entity = entity;
        state.handler = handler;
        state.errorHandler = errorHandler;

        // The export is always asked for as CSV, matching the text/csv download in
        // loadDataFromJobExport.
        HashMap body = new HashMap();
        body.put("format", "CSV");
        HashMap filter = new HashMap();
        // path stays null only on the unsupported-entity branch, which returns before path is
        // used.
        String path = null;

        // Only the leads and activities entities have bulk export endpoints here. Any other entity
        // name fails at once, with the entity named in the message.
        if(state.entity.equals(EngineConstants.marketoEntityItemLeads)){
            path = "bulk/v1/leads/export/create.json";
        }else if(state.entity.equals(EngineConstants.marketoEntityItemActivities)){
            path = "bulk/v1/activities/export/create.json";
        }else{
            state.errorHandler.invoke(new ReportPlusError(state.entity+" entity doesn't not support Marketo export jobs"));
            return;
        }

        // Only the presence of the keys is checked; the values are then cast to Calendar, so
        // callers must store Calendar objects under these keys.
        if(!parameters.containsKey(EngineConstants.paramFromDate)){
            state.errorHandler.invoke(new ReportPlusError("Parameter from is required"));
            return;
        }
        if(!parameters.containsKey(EngineConstants.paramToDate)){
            state.errorHandler.invoke(new ReportPlusError("Parameter to is required"));
            return;
        }

        Calendar fromDate = (Calendar)parameters.getObjectValue(EngineConstants.paramFromDate);
        Calendar toDate = (Calendar)parameters.getObjectValue(EngineConstants.paramToDate);

        // add one day to the To date
        toDate = DateUtility.addToDate(toDate,0,0,1,0,0);

        // The order check uses the extended end date. A from date equal to the chosen to date
        // therefore passes, because the end has already moved a day later.
        if(NativeDataLayerUtility.compareDates(fromDate, toDate) > 0){
            state.errorHandler.invoke(new ReportPlusError("From date must be earlier than To date"));
            return;
        }

        // The 31-day limit also applies to the extended end. The caller's span plus the added day
        // must not exceed 31 as counted by getDaysBetweenDates.
        if(EngineUtility.getDaysBetweenDates(fromDate, toDate) > 31){
            state.errorHandler.invoke(new ReportPlusError("Date range must be no more than 31 days"));
            return;
        }

        //createdAt {startAt, endAt}
        HashMap createdAt = new HashMap();
        // Both bounds go out in ISO 8601 form, and endAt carries the extra day, so records created
        // on the chosen last day fall inside the filter.
        createdAt.put("startAt", DateUtility.convertDateToISO8601(fromDate));
        createdAt.put("endAt", DateUtility.convertDateToISO8601(toDate));
        filter.put("createdAt", createdAt);

        // fieldProperties must hold JSONProperty objects. Each name is requested as a field and
        // also mapped to itself in columnHeaderNames, so the CSV headers come back as exactly the
        // property names. An empty list sends an empty fields array.
        int propertyCount = fieldProperties.size();
        ArrayList fields = new ArrayList();
        HashMap columnHeaders = new HashMap();
        JSONProperty property;
        for (int p = 0; p < propertyCount; p++) {
            property = (JSONProperty) fieldProperties.get(p);
            fields.add(property.getName());
            columnHeaders.put(property.getName(), property.getName());
        }
        body.put("fields", fields);
        body.put("columnHeaderNames", columnHeaders);

        body.put("filter", filter);
        // The map is serialized only after fields, column headers and filter have all been added,
        // so this string is the complete request body.
        String bodyStr = NativeJSONUtility.serialize(body);

        state.client = this;
        // The body is sent as application/json. Only the create call carries a body; the enqueue,
        // status and file calls that follow are addressed by exportId in the path.
        HttpRequestBuilder.create(this.oauthProvider, getTokenState())
                .setURL(this.oauthProvider.getBaseUrl())
                .appendStringToURL(path)
                .setContentType("application/json")
                .setHttpMethod(SessionHTTPMethod.POST)
                .setBody(bodyStr)
                .setSuccessHandler(new ObjectBlock() {
                    @Override
                    public void invoke(Object value) {
                        state.client.processCreateExportJobResponse(state.requestContext, value, state.entity, state.handler, state.errorHandler);
                    }
                })
                .setErrorHandler(new CloudErrorBlock() {
                    @Override
                    public void invoke(CloudError e) {
                        // Transport errors from the create call are converted by the shared
                        // web-provider helper rather than given a Marketo-specific message.
                        state.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(e, e.getErrorMessage()));
                    }
                })
                .buildAndExecute();

    }

    /**
     * A null reply or a false success flag ends the chain with an error. Otherwise the exportId is
     * read from the first entry of the result list and passed to enqueueExportJob; nothing is
     * returned to the caller at this stage.
     */
    private void processCreateExportJobResponse(RequestContext requestContext, Object response, String entity, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        CPJSONObject json = response != null ? (CPJSONObject) response : null;
        if (json == null) {
            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Marketo: Couldn't create export job for: " + entity, null));
            return;
        }

        boolean success = json.resolveBoolForKey("success");
        if (!success) {
            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, getErrorMessage(json), null));
            return;
        }

        ArrayList result = json.resolveListForKey("result");
        HashMap exportInfo = NativeJSONUtility.convertJsonObjectToDictionary(result.get(0));
        String exportId = (String) exportInfo.get("exportId");
        enqueueExportJob(requestContext, entity, exportId, handler, errorHandler);
    }

    /**
     * Only the first entry of errors is used. For example, code "123" with message "bad" gives
     * "Marketo 123: bad". The code is cast to String, so this relies on the JSON layer giving the
     * code as a string.
     */
    private String getErrorMessage(CPJSONObject json) {
        ArrayList errors = json.resolveListForKey("errors");
        HashMap errorInfo = NativeJSONUtility.convertJsonObjectToDictionary(errors.get(0));
        String errorCode = (String) errorInfo.get("code");
        String errorMessage = (String) errorInfo.get("message");

        return "Marketo " + errorCode + ": " + errorMessage;
    }

    /**
     * Carries the export id and callbacks through the enqueue request's handlers.
     */
    class EnqueueExportJobState
    {
        public MarketoClient client;
        public RequestContext requestContext;
        public String entity;
        public String exportId;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * The path defaults to the leads endpoint and switches only for activities. This matches the
     * two entities that getDataFromExportJob lets through.
     */
    private void enqueueExportJob(RequestContext requestContext, String entity, String exportId, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final EnqueueExportJobState state = new EnqueueExportJobState();
        state.requestContext = requestContext;
        state.entity = entity;
        state.exportId = exportId;
        state.handler = handler;
        state.errorHandler = errorHandler;

        String path = "bulk/v1/leads/export/" + state.exportId + "/enqueue.json";
        if (state.entity.equals(EngineConstants.marketoEntityItemActivities))
            path = "bulk/v1/activities/export/" + state.exportId + "/enqueue.json";

        state.client = this;
        HttpRequestBuilder.create(this.oauthProvider, getTokenState())
                .setURL(this.oauthProvider.getBaseUrl())
                .appendStringToURL(path)
                .setHttpMethod(SessionHTTPMethod.POST)
                .setSuccessHandler(new ObjectBlock() {
                    @Override
                    public void invoke(Object value) {
                        state.client.processEnqueueExportJobResponse(state.requestContext, value, state.exportId, state.entity, state.handler, state.errorHandler);
                    }
                })
                .setErrorHandler(new CloudErrorBlock() {
                    @Override
                    public void invoke(CloudError e) {
                        // The enqueue failure is logged with its own wording, but the caller
                        // receives the same "waiting" message that the status poll uses.
                        logger.error("Found error enqueueing for exported job. Details: {}", e);
                        state.errorHandler.invoke(new ReportPlusError("Marketo: Error waiting for exported job : " + state.entity));
                    }
                })
                .buildAndExecute();

    }

    /**
     * On a non-null reply with a true success flag, polling starts at once; no status is read from
     * the enqueue reply itself.
     */
    private void processEnqueueExportJobResponse(RequestContext requestContext, Object response, String exportId, String entity, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final MarketoClient client = this;
        CPJSONObject json = response != null ? (CPJSONObject) response : null;
        if (json == null) {
            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Marketo: Couldn't create export job for: " + entity, null));
            return;
        }

        boolean success = json.resolveBoolForKey("success");
        if (!success) {
            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, getErrorMessage(json), null));
            return;
        }

        client.waitJobExportCompleted(requestContext, entity, exportId, handler, errorHandler);
    }

    /**
     * Carries one poll's arguments into the handlers of its status request; a new instance is made
     * for every poll.
     */
    class WaitJobExportCompletedState {
        public MarketoClient client;
        public RequestContext requestContext;
        public String entity;
        public String exportId;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * Each call issues a single GET on status.json for the export; processWaitExportJobResponse
     * decides whether to finish or to poll again. A transport error ends the chain.
     */
    private void waitJobExportCompleted(final RequestContext requestContext, final String entity, final String exportId, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        final WaitJobExportCompletedState state = new WaitJobExportCompletedState();
        state.requestContext = requestContext;
        state.entity = entity;
        state.exportId = exportId;
        state.handler = handler;
        state.errorHandler = errorHandler;

        String path = "bulk/v1/leads/export/" + state.exportId + "/status.json";
        if (state.entity.equals(EngineConstants.marketoEntityItemActivities))
            path = "bulk/v1/activities/export/" + state.exportId + "/status.json";

        state.client = this;
        HttpRequestBuilder.create(this.oauthProvider, getTokenState())
                .setURL(this.oauthProvider.getBaseUrl())
                .appendStringToURL(path)
                .setHttpMethod(SessionHTTPMethod.GET)
                .setSuccessHandler(new ObjectBlock() {
                    @Override
                    public void invoke(Object value) {
                        state.client.processWaitExportJobResponse(state.requestContext, value, state.exportId, state.entity, state.handler, state.errorHandler);
                    }
                })
                .setErrorHandler(new CloudErrorBlock() {
                    @Override
                    public void invoke(CloudError e) {
                        logger.error("Found error waiting for exported job. Details: {}", e);
                        state.errorHandler.invoke(new ReportPlusError("Marketo: Error waiting for exported job : " + state.entity));
                    }
                })
                .buildAndExecute();

    }

    /**
     * Holds the values that the retry timer's callback needs to call waitJobExportCompleted again.
     */
    class ProcessWaitExportJobResponseState {
        public MarketoClient client;
        public RequestContext requestContext;
        public String exportId;
        public String entity;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * The first entry of result supplies the job status. Completed starts the download, Failed and
     * Cancelled end with an error, and any other status schedules another poll. The callbacks
     * passed in are handed unchanged to every later poll.
     */
    private void processWaitExportJobResponse(final RequestContext requestContext, Object response, String exportId, String entity, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {

        final ProcessWaitExportJobResponseState state = new ProcessWaitExportJobResponseState();
        state.requestContext = requestContext;
        state.exportId = exportId;
        state.entity = entity;
        state.handler = handler;
        state.errorHandler = errorHandler;

        CPJSONObject json = response != null ? (CPJSONObject) response : null;
        if (json == null) {
            state.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Marketo: error waiting data for: " + state.entity, null));
            return;
        }

        boolean success = json.resolveBoolForKey("success");
        if (!success) {
            state.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, getErrorMessage(json), null));
            return;
        }

        // The client is stored only after the early error returns, because only the download and
        // retry branches below use it.
        state.client = this;

        ArrayList result = json.resolveListForKey("result");
        HashMap exportInfo = NativeJSONUtility.convertJsonObjectToDictionary(result.get(0));
        String status = (String) exportInfo.get("status");
        // The status is compared with exact case-sensitive strings, so a value outside these three
        // falls into the retry branch.
        if (status.equals("Completed"))
            state.client.loadDataFromJobExport(state.entity, state.exportId, state.handler, state.errorHandler);
        else if (status.equals("Failed"))
            state.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Marketo: Export job failed for: " + state.entity, null));
        else if (status.equals("Cancelled"))
            state.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Marketo: Export job cancelled for: " + state.entity, null));
        else {

            //If the job is still queued (or in status processing), wait for a while before checking it again.
            String contextId = state.requestContext.getApplicationContextId();
            // The timer is created with the request's application context id, so the delayed
            // re-poll runs in that context.
            CPTimer timer = new CPTimer(contextId);
            // The timer fires once. A further wait happens only because the next status reply
            // comes back here and schedules a new timer.
            timer.startAndFireOnce(2, new ExecutionBlock() {
                @Override
                public void invoke() {
                    state.client.waitJobExportCompleted(state.requestContext, state.entity, state.exportId, state.handler, state.errorHandler);
                }
            });
        }
    }

    /**
     * Unlike the other state types, this one has no client field, since the download is the last
     * step and calls nothing further on the client.
     */
    class LoadDataFromJobExportState {
        public String entity;
        public DataLayerObjectSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    /**
     * The last step downloads the export file from file.json, again picking the activities path
     * only for that entity. Accept is set to text/csv and the response type to STRING, so the
     * handler receives the raw CSV text unparsed.
     */
    private void loadDataFromJobExport(String entity, String exportId, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {

        LoadDataFromJobExportState state = new LoadDataFromJobExportState();
        state.entity = entity;
        state.handler = handler;
        state.errorHandler = errorHandler;
        String path = "bulk/v1/leads/export/" + exportId + "/file.json";
        if (state.entity.equals(EngineConstants.marketoEntityItemActivities))
            path = "bulk/v1/activities/export/" + exportId + "/file.json";

        HttpRequestBuilder.create(this.oauthProvider, getTokenState())
                .setURL(this.oauthProvider.getBaseUrl())
                .appendStringToURL(path)
                .setAccept("text/csv")
                .setResponseType(SessionResponseType.STRING)
                .setHttpMethod(SessionHTTPMethod.GET)
                .setRequestErrorBlock(new RequestErrorBlock() {
                    // Request-level blocks are used here instead of ObjectBlock, and their extra
                    // RequestBase argument is ignored.
                    @Override
                    public void invoke(RequestBase r, CloudError e) {
                        logger.error("Error getting exported job. Details: {}", e);
                        state.errorHandler.invoke(new ReportPlusError("Marketo: Error getting exported job : " + state.entity));
                    }
                }).setRequestSuccessBlock(new RequestSuccessBlock() {
                    @Override
                    public void invoke(RequestBase r, Object response) {
                        // A successful transfer with a null body is still reported as an error, so
                        // the handler never receives null.
                        if (response == null) {
                            logger.error("Error getting exported job : " + state.entity);
                            state.errorHandler.invoke(new ReportPlusError("Marketo: Error getting exported job : " + state.entity));
                        } else {
                            state.handler.invoke(response);
                        }
                    }
                })
                .buildAndExecute();
    }


    /**
     * The request is built with build() rather than buildAndExecute(), so the caller runs it. The
     * reply is parsed as a JSON stream into jsonPushEventHandler, and the parameters map is
     * appended to the URL as the query string. The offset argument is not read by this method.
     */
    @Override
    protected IRequest createRequest(IDataLayerRequestContext requesContext, String offset, String path, HashMap parameters, JSONPushEventHandlerWithInfo jsonPushEventHandler, RequestSuccessBlock rsb, RequestErrorBlock errorHandler) {
        return HttpRequestBuilder.create(this.oauthProvider, getTokenState())
                .setURL(this.oauthProvider.getBaseUrl())
                .appendStringToURL(path)
                .setQueryParametersToURL(parameters)
                .setHttpMethod(SessionHTTPMethod.GET)
                .expectJSONAndStreamParse(jsonPushEventHandler)
                .setRequestSuccessBlock(rsb)
                .setRequestErrorBlock(errorHandler)
                .build();
    }

    /**
     * The next page is chosen by token alone: lastPageRowCount and rowCountSoFar are ignored. The
     * method returns the nextPageToken stored in pagingInfo, or null when that key is absent.
     */
    @Override
    protected String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount, int rowCountSoFar) {
        String nextPageToken = (String)pagingInfo.get(getOffsetResultAttributeName());
        return nextPageToken;
    }

}
