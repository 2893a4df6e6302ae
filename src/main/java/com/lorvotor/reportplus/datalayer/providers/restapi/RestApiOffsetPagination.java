/*
 * Offset-based pagination that reads an offset from the response and writes it into the current
 * URL under a configured query parameter name. As a configuration factory, it also builds new
 * instances from config JSON.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class RestApiOffsetPagination extends RestApiFlattenerListenerPagination implements IConfigurationObjectFactory
{
    public RestApiOffsetPagination() { }

    /**
     * Query parameter name, read from the config key "offsetQueryParameterName".
     */
    private String offsetQueryParameterName;
    
    public RestApiOffsetPagination(HashMap cfg) 
    {
        super(cfg);
        this.offsetQueryParameterName = JsonUtility.loadString(cfg, "offsetQueryParameterName");
    }

    public Object create(HashMap json) 
    {
        return new RestApiOffsetPagination(json);
    }

    public void process(RestApiExecution execution) 
    {
        String offset = this.nextPageValue(execution);
        // A null offset clears the next-page URL, so getHasNextPage turns false and paging stops.
        if (offset == null)
        {
            execution.setNextPageRequestURL(null);
        }
        else
        {
            // Copying the current URL into the next-page field first makes the following call
            // rewrite that field and not the base URL. For example, url "api?limit=10" with offset
            // "10" and parameter "offset" yields a next page carrying both limit=10 and offset=10,
            // while the base URL stays unchanged.
            execution.setNextPageRequestURL(execution.getCurrentPageUrl());
            execution.setCurrentPageUrlQueryParam(this.offsetQueryParameterName, offset);
        }
    }
}
