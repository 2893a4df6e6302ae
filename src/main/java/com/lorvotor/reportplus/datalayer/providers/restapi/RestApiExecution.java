/*
 * Holds the mutable state of one paged REST API call: the base URL, an optional request body, the
 * JSON flattener that parses each response, the pending next-page URL, counters, and a map where
 * pagination strategies keep their own state. The current page URL is the next-page URL while one
 * is set, and the base URL otherwise. Pagination objects register listeners on the flattener
 * before a request and set or clear the next-page URL after the response. getHasNextPage then
 * tells the caller whether another request is due.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.RQHTTPUtils;
import com.lorvotor.reportplus.datalayer.providers.json.JSONFlattener;

import java.util.HashMap;

public class RestApiExecution
{
    
    /**
     * Base URL of the request. It stays the current page URL until a next-page URL is set.
     */
    private String _url;

    public String setUrl(String value)
    {
        this._url = value;

        return value;
    }


    public String getUrl()
    {
        return this._url;
    }


    /**
     * RestApiRequestPerformer sends a POST with this body when it is non-null, and a GET
     * otherwise.
     */
    private String _bodyString;

    public String setBodyString(String value)
    {
        this._bodyString = value;

        return value;
    }


    public String getBodyString()
    {
        return this._bodyString;
    }


    /**
     * Passed to the request builder for streaming parse, and pagination strategies add their path
     * listeners to it in prepare.
     */
    private JSONFlattener _jsonFlattener;

    public JSONFlattener setJsonFlattener(JSONFlattener value)
    {
        this._jsonFlattener = value;

        return value;
    }


    public JSONFlattener getJsonFlattener()
    {
        return this._jsonFlattener;
    }


    /**
     * Null means no page is pending. Once set, it takes precedence over _url in getCurrentPageUrl.
     */
    private String _nextPageRequestURL;

    public String setNextPageRequestURL(String value)
    {
        this._nextPageRequestURL = value;

        return value;
    }


    public String getNextPageRequestURL()
    {
        return this._nextPageRequestURL;
    }


    /**
     * Becomes false only when a pagination strategy sets the next-page URL back to null.
     */
    public boolean getHasNextPage()
    {
        return this.getNextPageRequestURL() != null;
    }


    /**
     * For example, with url "api?limit=10" and no next page this returns "api?limit=10". After the
     * next page is set to "api?limit=10&offset=10", it returns that value instead.
     */
    public String getCurrentPageUrl()
    {
        return this.getNextPageRequestURL() != null ? this.getNextPageRequestURL() : this.getUrl();
    }


    private BuildUrlContext _buildUrlContext;

    public BuildUrlContext setBuildUrlContext(BuildUrlContext value)
    {
        this._buildUrlContext = value;

        return value;
    }


    public BuildUrlContext getBuildUrlContext()
    {
        return this._buildUrlContext;
    }


    private int _pageCount;

    public int setPageCount(int value)
    {
        this._pageCount = value;

        return value;
    }


    public int getPageCount()
    {
        return this._pageCount;
    }


    private int _rowCount;

    public int setRowCount(int value)
    {
        this._rowCount = value;

        return value;
    }


    public int getRowCount()
    {
        return this._rowCount;
    }


    /**
     * Keyed by strings such as a pagination strategy's stateUID. The private setter is called only
     * from the constructor, so the getter never returns null on a constructed instance.
     */
    private HashMap _executionVariables;

    private HashMap setExecutionVariables(HashMap value)
    {
        this._executionVariables = value;

        return value;
    }


    public HashMap getExecutionVariables()
    {
        return this._executionVariables;
    }


    public RestApiExecution()
    {
        this.setExecutionVariables(new HashMap());
    }

    /**
     * Parses the current URL's query into a map, adds or replaces the encoded name and value, and
     * rebuilds the URL. Because both name and value are encoded before insertion, a name that is
     * already present in encoded form is overwritten rather than duplicated.
     */
    public void setCurrentPageUrlQueryParam(String name, String value)
    {
        HashMap d = CPStringUtility.getQueryParametersDictionary(this.getCurrentPageUrl(), false);
        d.put(NativeStringUtility.encodeURIQueryParam(name), NativeStringUtility.encodeURIQueryParam(value));
        String newUrl = RQHTTPUtils.replaceQueryString(this.getCurrentPageUrl(), d, false);
        // Writes the result back into the same field that getCurrentPageUrl read. While no next
        // page is pending, this edits the base URL itself.
        if (this.getNextPageRequestURL() != null)
        {
            this.setNextPageRequestURL(newUrl);
        }
        else
        {
            this.setUrl(newUrl);
        }
    }
}
