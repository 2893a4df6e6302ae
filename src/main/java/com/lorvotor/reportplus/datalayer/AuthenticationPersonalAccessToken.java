/*
 * Holds a single personal access token under the pat type tag. The JSON constructor reads the
 * token key and toJson writes it back onto the base map, whose type tag lets
 * AuthenticationInfo.fromJson rebuild this class.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 * This class should not be used streamlined.
 */
public class AuthenticationPersonalAccessToken extends AuthenticationInfo {

    public static String TYPE = "pat";

    private static final String TOKEN = "token";

    private String _token;

    /**
     * token.
     *@category Properties
     */
    public String setToken( String value ) {
        _token = value;
        return value;
    }
    public String getToken() {
        return _token;
    }


    /**
     * Leaves the token null until setToken is called.
     */
    public AuthenticationPersonalAccessToken(){

        super();
    }

    public AuthenticationPersonalAccessToken( String token ){

        super();

        setToken( token );
    }

    public AuthenticationPersonalAccessToken( HashMap json){

        super(json);

        setToken(JsonUtility.loadString(json , TOKEN));
    }

    @Override
    public HashMap toJson() {

        HashMap d = super.toJson();

        JsonUtility.saveObject( d, TOKEN, this.getToken() );

        return d;
    }

    @Override
    protected String getJsonType() {
        return TYPE;
    }
}
