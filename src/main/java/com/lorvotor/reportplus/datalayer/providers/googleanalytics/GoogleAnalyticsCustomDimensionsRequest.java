/*
 * Builds the request for the custom dimensions of one web property under one account. Both ids,
 * given at construction, are placed into the action path, and the response handler returns the
 * "items" list unconverted.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

import java.util.ArrayList;

public class GoogleAnalyticsCustomDimensionsRequest extends GoogleAnalyticsRequestBase
{
    String _accId;
    String _webPropId;

    public GoogleAnalyticsCustomDimensionsRequest( String contextId, String key, TokenState token, String  accId, String webPropId, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error ) {
        super( contextId, key, token, quotaUser,success, error );
        _accId = accId;
        _webPropId = webPropId;
    }

    @Override
    public String resolveAction() {
        // The ids are concatenated as given, without URL encoding; a null id appears as the text
        // "null" in the path.
        return ( "management/accounts/" + _accId + "/webproperties/" + _webPropId + "/customDimensions" );
    }

    @Override
    public Object processJSONResponse( final CPJSONObject response ) {
        ArrayList items = (ArrayList)(response.getJSONObject().get("items"));
        return items;
    }
}
