/*
 * Carries AWS credentials: an access key ID, a secret key and a session token. The JSON
 * constructor and toJson use the same three key names. toJson adds them to the map from
 * AuthenticationInfo.toJson, which already holds the type tag that AuthenticationInfo.fromJson
 * uses to choose this class.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 *  This class should not be used streamlined.
 * */
public class AuthenticationAws extends AuthenticationInfo {

    /**
     * Type tag returned by getJsonType and matched in AuthenticationInfo.fromJson; if it changes,
     * stored maps carrying this tag no longer load as this class.
     */
    public static String TYPE = "amazonWS";

    private static final String KEY = "key";
    private static final String SECRET = "secret";
    private static final String SESSION_TOKEN = "sessionToken";

    private String _key;

    /**
     * Access key id aws.
     *@category Properties
     */
    public String setKey( String value ) {
        _key = value;
        return value;
    }
    public String getKey() {
        return _key;
    }

    private String _secret;

    /**
     * Secret key aws.
     *@category Properties
     */
    public String setSecret( String value ) {
        _secret = value;
        return value;
    }
    public String getSecret() {
        return _secret;
    }

    private String _sessionToken;

    /**
     * Session token aws.
     *@category Properties
     */
    public String setSessionToken( String value ) {
        _sessionToken = value;
        return value;
    }
    public String getSessionToken() {
        return _sessionToken;
    }


    public AuthenticationAws(){

        super();
    }

    public AuthenticationAws(String key , String secret , String sessionToken){

        super();

        setKey(key);
        setSecret(secret);
        setSessionToken(sessionToken);
    }

    public AuthenticationAws(HashMap json){

        // The base constructor reads nothing from the map; all three fields are loaded here.
        super(json);

        setKey(JsonUtility.loadString(json , KEY));
        setSecret(JsonUtility.loadString(json , SECRET));
        setSessionToken(JsonUtility.loadString(json , SESSION_TOKEN));
    }

    @Override
    public HashMap toJson() {

        // Starting from the base map keeps the type tag in the output, so fromJson can route the
        // map back to this class.
        HashMap d = super.toJson();

        JsonUtility.saveObject( d, KEY, this.getKey() );
        JsonUtility.saveObject( d, SECRET, this.getSecret() );
        JsonUtility.saveObject( d, SESSION_TOKEN, this.getSessionToken() );

        return d;
    }

    @Override
    protected String getJsonType() {
        return TYPE;
    }
}
