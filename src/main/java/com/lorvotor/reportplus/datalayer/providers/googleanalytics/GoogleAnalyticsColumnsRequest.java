/*
 * Builds the request for the column metadata list. The action asks only for the attributeNames,
 * etag, items, kind and totalResults fields, and the response handler returns the raw "items" list
 * unconverted.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

import java.util.ArrayList;

public class GoogleAnalyticsColumnsRequest extends GoogleAnalyticsRequestBase
{
    public GoogleAnalyticsColumnsRequest( String contextId, String key, TokenState token, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error ) {
        super( contextId, key, token, quotaUser, success, error );
    }

    @Override
    public String resolveAction() {
        // The %2C sequences are URL-encoded commas separating the requested field names.
        return ( "metadata/ga/columns?fields=attributeNames%2Cetag%2Citems%2Ckind%2CtotalResults" );
    }

    @Override
    public Object processJSONResponse( final CPJSONObject response ) {
        ArrayList items = (ArrayList)(response.getJSONObject().get("items"));
        return items;
    }
}
