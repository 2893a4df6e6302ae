/*
 * Builds the HTTP request for a QuickBooks query. It takes a builder scoped to the application
 * context, token state and realm, and appends the "query" path segment. It then adds the query
 * text and minor version as URL parameters and issues a GET that accepts JSON. The response is
 * stream-parsed into the push handler, and the given success and error blocks are attached.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.JsonPushEventHandler;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.controls.QuickBooksRequests;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;

import java.util.HashMap;

public class QuickBooksDataLayerRequests {
    /**
     * The builder carries the realm and token state, so every request made from it targets that
     * company's data.
     */
    private static HttpRequestBuilder requestBuilder(IDataLayerRequestContext requestContext, TokenState tokenState, String realmId) {
        return QuickBooksRequests.builderForRealm(requestContext.getApplicationContextId(), tokenState, realmId);
    }

    public static Request query(IDataLayerRequestContext requestContext, TokenState tokenState, String realmId, String minorVersion, String sql, JsonPushEventHandler pushEventHandler, ObjectBlock successBlock, CloudErrorBlock errorHandler) {
        // Both values are sent as URL query parameters, so the query text becomes part of the
        // request URL.
        HashMap parameters = new HashMap();
        parameters.put("query", sql);
        parameters.put("minorversion", minorVersion);
        return requestBuilder(requestContext, tokenState, realmId)
                .appendStringToURL("query")
                .setQueryParametersToURL(parameters)
                .setHttpMethod(SessionHTTPMethod.GET)
                .setAccept("application/json")
                .expectJSONAndStreamParse(pushEventHandler)
                .setSuccessHandler(successBlock)
                .setErrorHandler(errorHandler)
                .build();
    }
}
