/*
 * Holds authentication as a map of headers under the headers type tag.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * This class should not be used streamlined.
 */
public class AuthenticationHeaders extends AuthenticationInfo {

    public static String TYPE = "headers";

    private HashMap _headers;

    /**
     * headers.
     *@category Properties
     */
    public HashMap setHeaders( HashMap value ) {
        _headers = value;
        return value;
    }
    public HashMap getHeaders() {
        return _headers;
    }

    /**
     * This is the only constructor, and AuthenticationInfo.fromJson has no branch for this type
     * tag, so instances are created directly from a header map.
     */
    public AuthenticationHeaders( HashMap headers ) {

        super();

        setHeaders( headers );
    }

    @Override
    protected String getJsonType() {
        return TYPE;
    }
}
