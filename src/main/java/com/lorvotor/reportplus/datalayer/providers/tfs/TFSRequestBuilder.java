/*
 * Builds a GET request that asks for JSON and a string response by appending a path to a base URL
 * and adding query parameters that always include an api-version entry.
 */
package com.lorvotor.reportplus.datalayer.providers.tfs;

import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.RQCredentials;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;

import java.util.HashMap;

public class TFSRequestBuilder extends HttpRequestBuilder{
    private static String API_VERSION = "api-version";

    public static HttpRequestBuilder createTFSRequestBuilder(String baseUrl, String path, HashMap parameters, AuthenticationCredentials dlCredentials) {
        // A null map is replaced by a new one, but a non-null map is the caller's own and gains
        // the api-version key when it lacks one.
        if (parameters == null){
            parameters = new HashMap<String,Object>();
        }
        // A caller-supplied api-version is kept, and only a missing key is filled with 1.0.
        if (!parameters.containsKey(API_VERSION)){
            parameters.put(API_VERSION,"1.0");
        }
        return HttpRequestBuilder.create()
        .setURL(baseUrl)
        .appendStringToURL(path)
        .setQueryParametersToURL(parameters)
        .setHttpMethod(SessionHTTPMethod.GET)
        .setAccept("application/json")
        .setResponseType(SessionResponseType.STRING)
        .setCredentials((dlCredentials != null) ?
                new RQCredentials(dlCredentials.getUser(), dlCredentials.getPassword(), dlCredentials.getDomain()) : null);
    }

}
