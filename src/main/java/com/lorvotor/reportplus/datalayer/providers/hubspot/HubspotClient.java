/*
 * Builds and pages HubSpot API reads on top of the generic JSON client. The constructor picks
 * paging settings from the entity name: entities in the v3 map page with a cursor captured from
 * paging.next.after by a JSON path listener, while the rest read an offset and a has-more flag
 * from named response keys. getNextPageParameter then turns whichever was captured into the next
 * offset, or null to stop. Requests start in createBuilder against the API base URL with OAuth,
 * and running or cancelling them goes through the HubspotRequestManager given at construction.
 */
package com.lorvotor.reportplus.datalayer.providers.hubspot;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.HubspotOAuthProvider;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPathValueListener;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPushEventHandlerWithInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class HubspotClient extends JSONClient
{
    /**
     * Fixed in the constructor from isV3Api; it selects which paging branch getNextPageParameter
     * follows.
     */
    private boolean _isV3Api;
    
    /**
     * Maps six entity names to their v3 path component; membership alone decides isV3Api, and any
     * entity not listed gets null from v3ApiPathComponent.
     */
    private static HashMap v3EntityToPathComponent = new HashMap();
    static
    {
        v3EntityToPathComponent.put(HubspotProviderModel.hubspotEntityItemTasks, "tasks");
        v3EntityToPathComponent.put(HubspotProviderModel.hubspotEntityItemCalls, "calls");
        v3EntityToPathComponent.put(HubspotProviderModel.hubspotEntityItemSalesEmails, "emails");
        v3EntityToPathComponent.put(HubspotProviderModel.hubspotEntityItemNotes, "notes");
        v3EntityToPathComponent.put(HubspotProviderModel.hubspotEntityItemMeetings, "meetings");
        v3EntityToPathComponent.put(HubspotProviderModel.hubspotEntityItemQuotes, "quotes");
    }

    private static ILogger logger = LoggerFactory.getInstance().getLogger("HubspotProvider");
    
    /**
     * Every request this client runs or cancels is handed to this manager together with the
     * current token state.
     */
    private HubspotRequestManager requestManager;
    
    /**
     * Starts a GET at the API base URL with the path appended and the parameters as query string,
     * authorised through an OAuth provider built from the context's application id and the token
     * state's provider keys.
     */
    private HttpRequestBuilder createBuilder(IDataLayerRequestContext requestContext, String path, HashMap parameters)
    {
        return HttpRequestBuilder.create(new HubspotOAuthProvider(requestContext.getApplicationContextId(), this.getTokenState().getProviderKeys()), this.getTokenState()).setHttpMethod(SessionHTTPMethod.GET).setURL("https://api.hubapi.com/").appendStringToURL(path).setQueryParametersToURL(parameters);
    }
    
    public HubspotClient(String entity, HubspotRequestManager requestManager)
    {
        this.requestManager = requestManager;
        
        _isV3Api = isV3Api(entity);
        
        // Engagements page 250 rows at a time and every other entity 100; contacts send the limit
        // as "count", all others as "limit".
        this.setPageSize(HubspotProviderModel.hubspotEntityItemEngagements.equals(entity) ? 250 : 100);
        this.setLimitParameterName(HubspotProviderModel.hubspotEntityItemContacts.equals(entity) ? "count" : "limit");
        
        // Cursor paging: the single listener registered here is the one getNextPageParameter reads
        // at index 0, so it must stay first in the list.
        if (_isV3Api)
        {
            JSONPathValueListener pathListener = new JSONPathValueListener();
            
            pathListener.setPathComponents(new Object[]{
                "paging",
                "next",
                "after"
            });
            
            ArrayList listeners = new ArrayList();
            listeners.add(pathListener);
            
            this.setJSONPathListeners(listeners);
            this.setOffsetParameterName("after");
        }
        else
        {
        
            // Example: contacts get offset parameter "vidOffset", result key "vid-offset" and flag
            // key "has-more"; deals get "offset", "offset" and "hasMore".
            this.setOffsetParameterName(HubspotProviderModel.hubspotEntityItemContacts.equals(entity) ? "vidOffset" : "offset");
            this.setOffsetResultAttributeName(HubspotProviderModel.hubspotEntityItemContacts.equals(entity) ? "vid-offset" : "offset");
            this.setHasMoreResultAttributeName(
                    !HubspotProviderModel.hubspotEntityItemDeals.equals(entity) &&
                    !HubspotProviderModel.hubspotEntityItemProducts.equals(entity) &&
                    !HubspotProviderModel.hubspotEntityItemLineItems.equals(entity) &&
                    !HubspotProviderModel.hubspotEntityItemTickets.equals(entity) &&
                    !HubspotProviderModel.hubspotEntityItemEngagements.equals(entity) ? "has-more" : "hasMore");
            this.setDateIsUnixTimestamp(true);
            // Lists the two result key names that the offset branch of getNextPageParameter looks
            // up in pagingInfo.
            this.setJSONKeysForPagingInfo(new ArrayList());
            this.getJSONKeysForPagingInfo().add(this.getOffsetResultAttributeName());
            this.getJSONKeysForPagingInfo().add(this.getHasMoreResultAttributeName());
        }
    }

    private boolean _propertyQueryParamIsSingular;

    public boolean setPropertyQueryParamIsSingular(boolean value)
    {
        return this._propertyQueryParamIsSingular = value;
    }
    
    public boolean getPropertyQueryParamIsSingular()
    {
        return this._propertyQueryParamIsSingular;
    }
    
    /**
     * When the singular flag is set the property list is sent as "property"; otherwise the base
     * class chooses the name.
     */
    protected String getPropertiesQueryParameterName()
    {
        return this.getPropertyQueryParamIsSingular() ? "property" : super.getPropertiesQueryParameterName();
    }
    
    @Override
    protected IRequest createRequest(IDataLayerRequestContext requestContext, String offset, String path, HashMap parameters, JSONPushEventHandlerWithInfo jsonPushEventHandler, RequestSuccessBlock rsb, RequestErrorBlock errorHandler)
    {
        // The response is stream-parsed as JSON into the given push handler, with the success and
        // error blocks attached before build.
        IRequest req  = this.createBuilder(requestContext, path, parameters).setHttpMethod(SessionHTTPMethod.GET).expectJSONAndStreamParse(jsonPushEventHandler).setRequestSuccessBlock(rsb).setRequestErrorBlock(errorHandler).build();
        return req;
    }
    
    protected String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount, int rowCountSoFar)
    {
        // The v3 cursor is the last value the path listener saw at paging.next.after; a missing or
        // non-string value yields null, which ends paging.
        if (_isV3Api)
        {
            JSONPathValueListener pathListener = (JSONPathValueListener) this.getJSONPathListeners().get(0);
            
            Object v = pathListener.getLastValue();
            
            return v instanceof String? (String)v : null;
        }
        
        Object hasMore = pagingInfo.get(this.getHasMoreResultAttributeName());
        
        // The flag must arrive as a Boolean, since the cast unboxes it; when true, the stored
        // offset is turned into text, so a numeric 250 becomes "250", and a missing offset also
        // ends paging.
        if (hasMore != null && (boolean)hasMore)
        {
            Object offset = pagingInfo.get(this.getOffsetResultAttributeName());
            
            return offset != null ? NativeStringUtility.toString(offset) : null;
        }
        else
        {
            return null;
        }
    }

    protected ReportPlusError createError(CloudError error)
    {
        // A 403 always gets the localized privileges message, whatever the body says.
        if (error.getErrorCode() == 403)
        {
            return new ReportPlusError(
                NativeDataLayerLocalizeUtil.localizeWithContext(
                    this, "INSUFFICIENT_PRIVILEGES_HUBSPOT_ERROR"));
        }
        
        try
        {
            // Otherwise the body is tried as JSON: {"message":"Not found"} yields "Not found",
            // while a body without that key, or one whose parsing throws a runtime exception, is
            // reported as raw text.
            HashMap jsonObj = NativeJSONUtility.deserialize(error.getErrorMessage());

            return jsonObj != null && jsonObj.containsKey("message") ? 
                    new ReportPlusError((String) jsonObj.get("message")) : 
                    new ReportPlusError(error.getErrorMessage());
        }
        catch(RuntimeException e)
        {
            logger.info("Unable to parse error message from Hubspot: {}", e);
            return new ReportPlusError(error.getErrorMessage());
        }
    }

    public static boolean isV3Api(String entity)
    {
        return v3EntityToPathComponent.containsKey(entity);
    }
    
    public static String v3ApiPathComponent(String entity)
    {
        return (String) v3EntityToPathComponent.get(entity);
    }

    @Override
    protected String executeReq(Request req)
    {
        // Runs the request through the manager with this client's token state and returns the
        // manager's result string.
        return requestManager.executeRequest(req, getTokenState());
    }

    @Override
    protected void cancelReq(String key)
    {
        requestManager.cancelRequest(key, getTokenState());
    }
}
