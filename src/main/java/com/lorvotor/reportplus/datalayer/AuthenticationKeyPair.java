/*
 * Holds a user name and a private key for key-pair authentication under the keyPair type tag. The
 * JSON constructor reads the same two keys that toJson writes on top of the base map's type tag,
 * so a saved map reads back through AuthenticationInfo.fromJson into this class.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 *  This class should not be used streamlined.
 * */
public class AuthenticationKeyPair extends AuthenticationInfo {

    public static String TYPE = "keyPair";

    private static final String USER = "username";
    private static final String PRIVATE_KEY = "privateKey";

    private String _user;

    /**
     * User name.
     *@category Properties
     */
    public String setUser( String value ) {
        _user = value;
        return value;
    }
    public String getUser() {
        return _user;
    }

    private String _privateKey;

    /**
     * Private key.
     *@category Properties
     */
    public String setPrivateKey( String value ) {
        _privateKey = value;
        return value;
    }
    public String getPrivateKey() {
        return _privateKey;
    }

    public AuthenticationKeyPair(){
        super();
    }

    public AuthenticationKeyPair(String userName , String privateKey){

        super();

        setUser( userName );
        setPrivateKey( privateKey );
    }

    public AuthenticationKeyPair( HashMap json){

        // The base constructor reads nothing from the map; both fields are loaded here.
        super(json);

        setUser(JsonUtility.loadString(json , USER));
        setPrivateKey(JsonUtility.loadString(json , PRIVATE_KEY));
    }

    @Override
    public HashMap toJson() {

        HashMap d = super.toJson();

        JsonUtility.saveObject( d, USER, this.getUser() );
        JsonUtility.saveObject( d, PRIVATE_KEY, this.getPrivateKey() );

        return d;
    }

    @Override
    protected String getJsonType() {
        return TYPE;
    }
}
