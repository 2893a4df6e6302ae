/*
 * Uses the value found at the configured JSON path directly as the next-page URL, and a null value
 * ends paging.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import java.util.HashMap;

public class RestApiNextPageUrlPagination extends RestApiFlattenerListenerPagination 
{
    public RestApiNextPageUrlPagination(HashMap cfg)
    {
        super(cfg);
    }

    public void process(RestApiExecution execution) 
    {
        execution.setNextPageRequestURL(this.nextPageValue(execution));
    }
}
