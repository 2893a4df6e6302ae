/*
 * Defines the POST call that searches the field catalogue: getResources builds the query string,
 * and this request sends it as the JSON body {"query": ...} to the googleAdsFields:search action.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.TokenState;

public class GoogleAdsMetadataSearchRequest extends GoogleAdsRequestBase
{
    private String _query;
        
    
    public GoogleAdsMetadataSearchRequest(TokenState token, String query,
            RequestSuccessBlock success, RequestErrorBlock error)
    {
        super("GoogleAdsMetadataSearch", 
                token, success, error);
        _query = query;
    }

    
    @Override
    public String resolveAction()
    {
        return "googleAdsFields:search";
    }

    
    public SessionHTTPMethod resolveHTTPMethod()
    {
        return SessionHTTPMethod.POST;
    }

    
    /**
     * The query is set as the only key of a new JSON object, built afresh on each call.
     */
    public String resolvePostContent()
    {
        CPJSONObject request = new CPJSONObject();
        request.setValueForKey("query", _query);
        
        return request.convertToString();
    }
}
