/*
 * Holds user name, password and domain credentials and converts them to and from a JSON map under
 * the usernamePassword type tag. When reading, each value can be passed through a decryptor block.
 * toJsonWithEncriptedData passes each value through an encryptor before writing, so an encrypted
 * map reads back correctly when the two blocks invert each other. toJson writes the values as
 * held.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.StringForObjectBlock;

import java.util.HashMap;

/**
 * This class should not be used streamlined.
 */
public class AuthenticationCredentials extends AuthenticationInfo {

    public static String TYPE = "usernamePassword";

    // Property names
    private static final String DOMAIN = "domain";
    private static final String USER = "username";
    private static final String PASSWORD = "password";

    private String _domain;
    private String _user;
    private String _password;

    public AuthenticationCredentials() { }

    public AuthenticationCredentials(String user, String password, String domain) {

        setUser( user );
        setPassword( password );
        setDomain( domain );
    }

    /**
     * Delegates with a null decryptor, so values are stored exactly as loaded.
     */
    public AuthenticationCredentials( HashMap json ) {
        this( json , null );
    }

    public AuthenticationCredentials( HashMap json , StringForObjectBlock decryptor ) {
        super( json );

        setDomain( JsonUtility.loadString( json , DOMAIN) );
        setUser( JsonUtility.loadString( json , USER) );
        setPassword( JsonUtility.loadString( json , PASSWORD) );

        // Decryption runs only after all three raw values are loaded, and replaces each one. The
        // block is called even when a loaded value is null, so it must handle null.
        if( decryptor != null ) {
            setDomain( decryptor.invoke( getDomain() ) );
            setUser( decryptor.invoke( getUser() ) );
            setPassword( decryptor.invoke( getPassword() ) );
        }
    }

    /**
     * Domain of user.
     *@category Properties
     */
    public String setDomain(String value) {
        _domain = value;
        return value;
    }
    public String getDomain() {
        return _domain;
    }

    /**
     * User.
     *@category Properties
     */
    public String setUser(String value) {
        _user = value;
        return value;
    }
    public String getUser() {
        return _user;
    }

    /**
     * Password.
     *@category Properties
     */
    public String setPassword(String value) {
        _password = value;
        return value;
    }
    public String getPassword() {
        return _password;
    }

    public HashMap toJson() {

        HashMap d = super.toJson();

        JsonUtility.saveObject( d, DOMAIN, this.getDomain() );
        JsonUtility.saveObject( d, USER, this.getUser() );
        JsonUtility.saveObject( d, PASSWORD, this.getPassword() );

        return d;
    }

    protected String getJsonType() {
        return TYPE;
    }

    /**
     * Unlike the decryptor in the constructor, the encryptor is used without a null check, so it
     * must be non-null. Like toJson, this starts from the base map that holds the type tag.
     */
    public HashMap toJsonWithEncriptedData( StringForObjectBlock encriptor ) {

        HashMap d = super.toJson();

        JsonUtility.saveObject( d, DOMAIN, encriptor.invoke( this.getDomain() ) );
        JsonUtility.saveObject( d, USER, encriptor.invoke( this.getUser() ) );
        JsonUtility.saveObject( d, PASSWORD, encriptor.invoke( this.getPassword() ) );

        return d;
    }
}
