/*
 * Fetches SharePoint data as streamed JSON through the JSONClient base, supplying request
 * construction, paging and error mapping. The constructor fixes the page size, the limit
 * parameter, the date formats and where rows sit in the response; these differ for people requests
 * and between on-premises and online servers. Each page request records paging values from the
 * last streamed row. The next page then either passes a row offset as a parameter or, for POST
 * queries, embeds those values in the body. On-premises requests first obtain a session from the
 * shared SessionManager to attach a request digest header, and they retry once, after clearing
 * that session, when the server rejects it.
 */
package com.lorvotor.reportplus.datalayer.providers.sharepoint;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.Caster;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.GenericRequest;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestErrorInterceptorBlock;
import com.lorvotor.controls.RequestPreExecuteBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SharePointField;
import com.lorvotor.controls.SharePointFileManager;
import com.lorvotor.controls.SharePointOnPremSessionInfo;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.RequestTaskHandleAdapter;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathElement;
import com.lorvotor.reportplus.datalayer.providers.json.JSONProperty;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPushEventHandlerWithInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SharePointClient extends JSONClient {
    
    private static ILogger logger = LoggerFactory.getInstance().getLogger("SharePointClient");

    private String _baseUrl;
    private SharePointFileManager _fileManager;
    /**
     * Maps the property name of each paging field to its value in the last row of the latest page;
     * getPagingInfoString reads it when building the next POST body.
     */
    private HashMap lastRowPagingInfo;
    /**
     * Running count of rows from full pages, used as the next GET offset.
     */
    private int totalRows;
    private boolean isRequestForPeople;
    private ITaskExecutionService _taskExecSrv;
    
    private SharePointRequestInfo _info;
    public SharePointRequestInfo setInfo(SharePointRequestInfo value)
    {
        _info = value;
        return value;
    }

    public SharePointRequestInfo getInfo()
    {
        return _info;
    }
    
    private ArrayList _pagingFields;
    public ArrayList setPagingFields(ArrayList value)
    {
        _pagingFields = value;
        return value;
    }

    public ArrayList getPagingFields()
    {
        return _pagingFields;
    }

    public SharePointClient(String baseUrl, boolean isRequestForPeople, SharePointFileManager fileManager, ITaskExecutionService taskExecSrv)
    {
	        _baseUrl = baseUrl;
	        this.isRequestForPeople = isRequestForPeople;
	        _fileManager = fileManager;
	        _taskExecSrv = taskExecSrv;
	
	        // 5000 rows per page; getNextPageParameter stops paging when a page returns fewer rows
	        // than this.
	        setPageSize(5000);
	        setLimitParameterName("top");
	        setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	        // Dates use the full date-time pattern, with a literal T and Z around the time.
	        setDateFormat(getDateTimeFormat());

	        lastRowPagingInfo = new HashMap();

	        if (isRequestForPeople) {
	            // need to descend in a couple of dictionaries and arrays
	            setIterationDepth((fileManager.getIsOnPrem()) ? 7 : 4);
	
	            // Each path segment corresponds to one depth level: seven on-premises, matching
	            // depth 7, and four online, matching depth 4.
	            if (fileManager.getIsOnPrem()) {
	                setIterationPath(ArrayUtility.toList(NativeStringUtility.split("d:query:PrimaryQueryResult:RelevantResults:Table:Rows:results", ":")));
	            } else {
	            	setIterationPath(ArrayUtility.toList(NativeStringUtility.split("PrimaryQueryResult:RelevantResults:Table:Rows", ":")));
	            }
	        } else {
	            // need to descend in an array of dictionaries
	            setIterationDepth((fileManager.getIsOnPrem()) ? 2 : 1);
	        }
    }

    /**
     * Holder that lets the callbacks below reach the handler and success block, as well as the
     * request and continuation captured in the pre-execute step.
     */
    class CreateRequestState {
        public JSONPushEventHandlerWithInfo jsonPushEventHandler;
        public RequestSuccessBlock rsb;
        public GenericRequest request;
        public ExecutionBlock completionHandler;
   }
    
    /**
     * Builds one page request. The URL is the encoded base URL plus path, with the given query
     * parameters; the body comes from createBody(offset); the response is stream-parsed into
     * jsonPushEventHandler.
     */
    protected IRequest createRequest(IDataLayerRequestContext requestContext, String offset, String path, HashMap parameters, JSONPushEventHandlerWithInfo jsonPushEventHandler, RequestSuccessBlock rsb, RequestErrorBlock errorHandler) {
        final CreateRequestState state = new CreateRequestState();
        state.jsonPushEventHandler = jsonPushEventHandler;
        state.rsb = rsb;
        
        HttpRequestBuilder reqBuilder = _fileManager.createRequestBuilderWithAcceptJson()
             .setHttpMethod(getInfo().getHttpMethod())
             .setURL(SharePointFileManager.encodeSharePointListUrl(_baseUrl))
             .appendStringToURL(path)
             .setQueryParametersToURL(parameters)
             .setContentType("application/json;odata=verbose")
             .expectJSONAndStreamParse(state.jsonPushEventHandler)
             .setBody(createBody(offset))
             .setRequestSuccessBlock(new RequestSuccessBlock() {
                 public void invoke(RequestBase r, Object respData) {
                     // Paging values are captured from the last streamed row before the response
                     // is forwarded to the caller's success block.
                     storePagingInfo(state.jsonPushEventHandler.getLastContainer());
                     state.rsb.invoke(r, respData);
                 }
             })
             .setRequestErrorBlock(errorHandler)
             .disableCallbacksOnMainThread();
    	
        // Only on-premises requests get the pre-execute session step and the retry interceptor;
        // online requests are built without them.
        if (_fileManager.getIsOnPrem()) {
            reqBuilder.setPreExecuteBlock(new RequestPreExecuteBlock() {
                        public IRequest invoke(GenericRequest request, ExecutionBlock completionBlock) {
                            state.request = request;
                            state.completionHandler = completionBlock;
                            
                            // Gets a valid session for the file manager's key, refreshing it if
                            // needed, and returns its handle adapted for the request.
                            // executeWithSession yields null when it used the cached session at
                            // once.
                            TaskHandle executeHandle = SessionManagerLocator.getSessionManager().executeWithSession(_taskExecSrv, new SharePointSessionManagerDelegate(_fileManager), 
                                new ObjectBlock() {
                        		    public void invoke(Object data) {
                                        SharePointOnPremSessionInfo info = (SharePointOnPremSessionInfo)data;
                                        logger.debug("Using requestDigest {} expiring at {}", info.getRequestDigestHeaderValue(), info.getExpirationTS());
                                        // The digest header is added before the continuation is
                                        // invoked, so the request goes out with it.
                                        state.request.addHeader("X-RequestDigest", info.getRequestDigestHeaderValue());                                		    
                        		        state.completionHandler.invoke();
                        		    }
                        		}, new ObjectBlock() {
                        		    public void invoke(Object errorData) {
                                        logger.info("Failed to authenticate with error {}", errorData);
                        		        // On failure the request continues anyway, just without
                        		        // the digest header.
                        		        state.completionHandler.invoke();
                        		    }
                        		});
                             
                            return RequestTaskHandleAdapter.adapt(executeHandle);
                        }
            });
    
            reqBuilder.setRequestErrorInterceptorBlock(new RequestErrorInterceptorBlock() {
    		   public boolean invoke(GenericRequest req, CloudError error){
                   // Retries only once. On the first attempt, an invalid-session error clears the
                   // cached session so the next pre-execute step refreshes it, starts a retry and
                   // returns false. Any other error, or a repeat of the same one, returns true.
                   if (req.getRetries() == 0 && isInvalidPageSecurityError(error)) {
                       logger.debug("SharePoint request failed, but will retry: {}", error);
                       SessionManagerLocator.getSessionManager().setSessionData(_fileManager.getSessionKey(), null);
                       req.retry();
                       return false;
                   } else {
                        return true;
                   }
    		   }
            });
      	}

      	return reqBuilder.build();
    }
        
    private void storePagingInfo(Object lastContainer) {
        // Anything other than a map, including null, leaves the stored paging values as they were.
        HashMap lastObject = Caster.dynamicCast(lastContainer, HashMap.class);
        if (lastObject == null) { return; }

        ArrayList props = getPropertiesMapping().getAllProperties();
        for (int i = 0; i < props.size(); i++)
        {
            JSONProperty cp = (JSONProperty)props.get(i);
            // The key read from the row is the name of the property's last path element. Values
            // are stored under the property name, which isPagingField compares with field titles.
            String staticName = ((JSONPathElement)cp.getPath().get(cp.getPath().size() - 1)).getName();
            if (staticName != null)
            {
                Object value = lastObject.get(staticName);
                // For a paging field, a null or missing value removes the entry, so a stale value
                // from an earlier page is not reused.
                if (isPagingField(cp.getName()))
                {
                    if (value == null)
                        lastRowPagingInfo.remove(cp.getName());
                    else
                        lastRowPagingInfo.put(cp.getName(), value);
                }
            }
        }
    }

    private boolean isInvalidPageSecurityError(CloudError error) {
        // Only HTTP 403 responses qualify. The message must be JSON with a string error.code whose
        // first comma-separated part matches one of two codes. Any parse or lookup exception
        // yields false.
        if (error.getErrorCode() != 403) return false;

        try {
            CPJSONObject errJSON = CPJSONObject.createFromString(error.getErrorMessage());
	        if (errJSON == null) return false;
	        errJSON = errJSON.resolveJSONForKey("error");

	        String codeStr = errJSON.resolveStringForKey("code");
	        if (codeStr == null) return false;

	        String[] codeParts = NativeStringUtility.split(codeStr, ",");
	        if ("-2130575252".equals(codeParts[0])) {
	            return true;
	        } else if ("-2130575251".equals(codeParts[0])) {
	            // request digest mismatch: treated as an invalid session so the request gets retried
	            logger.error("The X-RequestDigest value sent 'is not the same as the one generated by the protocol server'. This shouldn't happen, but was, at least in Mac 10.13. If happening too often, should be investigated. Details: {}", error.getErrorMessage());
	            return true;
	        }
        } catch (Exception e) {
	          return false;
        }

        return false;
    }
    
    private String createBody(String offset) {
        // Without POST content there is no body, and null is returned.
        if (getInfo().getPostContent() != null) {
            CPJSONObject body = getInfo().getPostContent();

            // add paging fields
            if (offset != null) {
	            // Any non-null offset adds the position object; its value is not used here. The
	            // first page, with a null offset, is sent without it.
	            CPJSONObject q = body.resolveJSONForKey("query");
	            CPJSONObject pi = new CPJSONObject();
	            pi.setValueForKey("PagingInfo", getPagingInfoString());
	            q.setJSONForKey("ListItemCollectionPosition", pi);
            }

            String bodyStr = body.convertToString();

            // The {PAGE_SIZE} placeholder is replaced as text after serialization; with the
            // default page size it becomes 5000.
            bodyStr = NativeStringUtility.replace(bodyStr, "{PAGE_SIZE}", NativeDataLayerUtility.intToString(getPageSize()));

            return bodyStr;
        }
        return null;
    }

    private String getPagingInfoString() {
	        StringBuilder builder = new StringBuilder();
	        // Fields without a stored value are skipped. For example, a paging field titled ID
	        // with static name ID and stored value 42 gives Paged=TRUE&p_ID=42.
	        builder.append("Paged=TRUE&");
	
	        int fieldCount = getPagingFields().size();
	        for (int f = 0; f < fieldCount; f++)
	        {
	            SharePointField field = (SharePointField)getPagingFields().get(f);
	            // The value is looked up by title, matching the property names stored by
	            // storePagingInfo, but written under the static name.
	            Object value = (lastRowPagingInfo.containsKey(field.getTitle())) ? lastRowPagingInfo.get(field.getTitle()) : null;
	            if (value != null)
	            {
	                if (f > 0)
	                    builder.append("&");
	                builder.append("p_");
	                builder.append(field.getStaticName());
	                builder.append("=");
	                builder.append(value.toString());
	            }
	        }
	
	        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }
    
    protected String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount, int rowCountSoFar) {
 	        // A short page is the last one, so null ends paging; for example, 4999 rows with a
 	        // page size of 5000.
 	        if (lastPageRowCount < getPageSize()) return null;
	
	        // For GET queries the offset is the running total: full pages of 5000 give 5000, then
	        // 10000.
	        totalRows += lastPageRowCount;
	        if (getInfo().getPostContent() == null) {
	            return NativeDataLayerUtility.intToString(totalRows);
	        }
	        return "dummy"; // the next page uses the post body + pagingInfo stored in the paging fields
    }
    
    protected HashMap getRequestParameters(NativeTypedDictionary dsParameters, ArrayList<String> selectedProperties, String offset) {
    	    // People requests page through rowlimit and startrow. These are written into the
    	    // request info's own parameter map, so they remain there for later pages; startrow is
    	    // set only for a non-empty offset.
    	    if (isRequestForPeople) {
	            getInfo().getParameters().put("rowlimit", getPageSize());
	            if (!StringHelper.isNullOrEmpty(offset)) {
	                getInfo().getParameters().put("startrow", offset);
	            }
	        }
	        return getInfo().getParameters();
    }
    
    private boolean isPagingField(String name)
    {
        // With no paging fields configured, nothing counts as a paging field.
        if (getPagingFields() == null || getPagingFields().size() == 0) return false;

        int pagingFieldCount = getPagingFields().size();
        for (int p = 0; p < pagingFieldCount; p++)
        {
            // Matched by title against the property name, case-sensitively through equals.
            if (((SharePointField)getPagingFields().get(p)).getTitle().equals(name))
                return true;
        }

        return false;
    }
    
    protected ReportPlusError createError(CloudError cloudError) {
        String msg = cloudError.getErrorMessage();
        if (msg != null) {
        	msg = NativeDataLayerUtility.trim(msg);
        }
        
        // Only a trimmed message wrapped in braces is parsed. Parse errors are ignored by the
        // empty error block and fall through to the base mapping.
        if (msg != null && msg.startsWith("{") && msg.endsWith("}")) {
        	HashMap hm = NativeDataLayerUtility.deserializeFromJson(msg, new DataLayerErrorBlock() {
                public void invoke(ReportPlusError e) {
                }
            });
        	
            if (hm != null) {
            	Object error = JsonUtility.loadObject(hm, "error");
            	// An error of invalid_grant becomes AUTHENTICATION_FAILED, carrying
            	// error_description, or the raw message when that is missing.
            	if (error != null && error instanceof String && ((String)error).equals("invalid_grant")) {
            		String errorMsg = JsonUtility.loadString(hm, "error_description");
            		if (errorMsg == null) {
            			errorMsg = cloudError.getErrorMessage();
            		}

            		return new ReportPlusError(ReportPlusErrorCode.AUTHENTICATION_FAILED, errorMsg, null);
            	}
            }
        }
        return super.createError(cloudError);
    }
}
