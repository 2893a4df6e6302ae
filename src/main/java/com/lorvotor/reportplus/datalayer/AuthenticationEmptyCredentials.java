/*
 * Represents a source that needs no credentials: it serializes only its empty type tag, and its
 * JSON constructor reads nothing from the map.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 *  This class should not be used streamlined.
 * */
public class AuthenticationEmptyCredentials extends AuthenticationInfo {

    public static String TYPE = "empty";

    public AuthenticationEmptyCredentials(){
        super();
    }

    public AuthenticationEmptyCredentials(HashMap json){
        super(json);
    }

    @Override
    protected String getJsonType() {
        return TYPE;
    }
}
