/*
 * Runs a Google Ads search query as a paged, streamed JSON download through the JSONClient
 * machinery. The constructor stores the account ids, token and query, and sets up paging by page
 * token. createRequest builds each page's POST through createHttpRequestBuilder, and
 * getNextPageParameter reads back the token the next page sends. createError turns a Google Ads
 * error payload into a ReportPlusError carrying its readable message, and falls back to the
 * parent's error otherwise.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.json.JSONClient;
import com.lorvotor.reportplus.datalayer.providers.json.JSONPushEventHandlerWithInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAdsSearchClient extends JSONClient
{
    private String _customerId;
    /**
     * Optional; when set, it is sent as the login-customer-id header on each request.
     */
    private String _managerCustomerId;
    private AuthenticationToken _authToken;
    /**
     * Sent unchanged as the request body of every page.
     */
    private String _searchQuery;

    public GoogleAdsSearchClient(String customerId, String managerCustomerId, AuthenticationToken authToken, String searchQuery)
    {
        _customerId = customerId;
        _managerCustomerId = managerCustomerId;
        _authToken = authToken;
        _searchQuery = searchQuery;
        // Later pages are requested with a page_token parameter whose value comes from the
        // response's nextPageToken attribute.
        setOffsetParameterName("page_token");
        setOffsetResultAttributeName("nextPageToken");
        // Registers nextPageToken as the only paging-info key, which is the entry
        // getNextPageParameter reads back from pagingInfo.
        setJSONKeysForPagingInfo(new ArrayList());
        getJSONKeysForPagingInfo().add((Object)(this.getOffsetResultAttributeName()));
        setSupportsPropertySelection(false);
        setIterationDepth(1);
    }

    /**
     * Every page request posts to the same search path for the stored customer and carries the
     * stored query as its body.
     */
    protected IRequest createRequest(IDataLayerRequestContext requestContext, String offset, String path, HashMap parameters, JSONPushEventHandlerWithInfo jsonPushEventHandler, RequestSuccessBlock successBlock, RequestErrorBlock errorBlock)
    {
        String actionPath = "customers/" + _customerId + "/googleAds:search";
        HttpRequestBuilder builder = createHttpRequestBuilder(requestContext, actionPath, SessionResponseType.JSON, _authToken, parameters, jsonPushEventHandler, _searchQuery, successBlock, errorBlock);
        // The login-customer-id header is added only when a manager account id was given.
        if (_managerCustomerId != null)
        {
            builder.addHeader("login-customer-id", _managerCustomerId);
        }
        if (getLogger() != null) getLogger().debug("[GoogleAdsSearchClient] creating request for path: {} with query: {}", actionPath, _searchQuery);
        return builder.build();
    }

    /**
     * The row counts are ignored because paging is token based. The next page parameter is the
     * nextPageToken value turned into a string, or null when the response had none.
     */
    protected String getNextPageParameter(HashMap pagingInfo, int lastPageRowCount, int rowCountSoFar)
    {
        Object offset = pagingInfo.get(getOffsetResultAttributeName());
        return offset != null ? NativeStringUtility.toString(offset) : null;
    }

    /**
     * Builds a POST to the service root plus actionPath, with OAuth from the token, streaming JSON
     * parsing into the push handler, and the developer-token header.
     */
    private HttpRequestBuilder createHttpRequestBuilder(IDataLayerRequestContext requestContext, String actionPath, SessionResponseType responseType, AuthenticationToken authToken, HashMap queryParameters, JsonPushEventHandler jsonPushEventHandler, String body, RequestSuccessBlock successBlock, RequestErrorBlock errorBlock)
    {
        OAuthProvider oauthProvider = ProvidersHelper.createGenericOAuthProvider(requestContext.getApplicationContextId(), authToken);
        TokenState tokenState = authToken.getTokenState();
        HttpRequestBuilder builder = HttpRequestBuilder.create(oauthProvider, tokenState)
            .setURL(GoogleAdsRequestBase.BASE_URL)
            .appendStringToURL(actionPath)
            .setHttpMethod(SessionHTTPMethod.POST)
            .setResponseType(responseType)
            .expectJSONAndStreamParse(jsonPushEventHandler)
            .setQueryParametersToURL(queryParameters)
            .setRequestSuccessBlock(successBlock)
            .setRequestErrorBlock(errorBlock);
        builder.addHeader("developer-token", GoogleAdsRequestBase.DEVELOPER_TOKEN);
        // The Accept header is set only for the JSON response types; createRequest always passes
        // JSON.
        if (responseType == SessionResponseType.JSON || responseType == SessionResponseType.JSON_STREAMING)
        {
            builder.setAccept("application/json");
        }
        // A null body leaves the request without content.
        if (body != null)
        {
            builder.setBody(body);
        }
        return builder;
    }

    /**
     * Pulls a readable message out of the error text. Text shaped like a JSON array is read
     * through the list under root and its first element's error member. Text shaped like an object
     * is read through its own error member. The empty error blocks ignore parse failures, which
     * then end in the parent's error.
     */
    protected ReportPlusError createError(CloudError cloudError)
    {
        String errorText = cloudError.getErrorMessage();
        if (errorText != null) errorText = NativeDataLayerUtility.trim(errorText);
        Object error = null;
        if (errorText == null)
        {
        }
        else if (errorText.startsWith("[") && errorText.endsWith("]"))
        {
            HashMap json = NativeDataLayerUtility.deserializeFromJson(errorText, new DataLayerErrorBlock()
            {
				public void invoke(ReportPlusError error)
                {
                }
            });
            if (json != null)
            {
                // The deserializer returns a map, so a top-level array is read from its root
                // entry.
                ArrayList root = NativeDataLayerUtility.getJsonList(json, "root");
                if (root != null && root.size() > 0 && root.get(0) != null && NativeDataLayerUtility.isJsonObject(root.get(0)))
                {
                    HashMap rootObject = NativeDataLayerUtility.getJsonObject(root.get(0));
                    error = JsonUtility.loadObject(rootObject, "error");
                }
            }
        }
        else if (errorText.startsWith("{") && errorText.endsWith("}"))
        {
            HashMap objectJson = NativeDataLayerUtility.deserializeFromJson(errorText, new DataLayerErrorBlock()
            {
				public void invoke(ReportPlusError error)
                {
                }
            });
            if (objectJson != null)
            {
                error = JsonUtility.loadObject(objectJson, "error");
            }
        }
        // Example: the message Request contains an invalid argument. and a first detail error
        // Invalid customer id are joined by a newline. Only the first detail and its first error
        // are used.
        if (error != null && NativeDataLayerUtility.isJsonObject(error))
        {
            HashMap errorJson = NativeDataLayerUtility.getJsonObject(error);
            String message = JsonUtility.loadString(errorJson, "message");
            ArrayList details = NativeDataLayerUtility.getJsonList(errorJson, "details");
            if (details != null && details.size() > 0)
            {
                HashMap detail = NativeDataLayerUtility.getJsonObject(details.get(0));
                ArrayList detailErrors = NativeDataLayerUtility.getJsonList(detail, "errors");
                if (detailErrors != null && detailErrors.size() > 0)
                {
                    HashMap detailError = NativeDataLayerUtility.getJsonObject(detailErrors.get(0));
                    String detailErrorMessage = JsonUtility.loadString(detailError, "message");
                    if (detailErrorMessage != null)
                    {
                        message = (message == null) ? detailErrorMessage : (message + "\n" + detailErrorMessage);
                    }
                }
            }
            if (message != null)
            {
                // OTHER is the code for every message extracted here; without a message, the
                // parent's createError decides the code.
                return new ReportPlusError(ReportPlusErrorCode.OTHER, message, null);
            }
        }
        return super.createError(cloudError);
    }
}
