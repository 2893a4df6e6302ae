/*
 * Abstract base for the kinds of source authentication, each identified by a type tag string.
 * fromJson reads the tag and builds the matching subclass from the map, passing a decryption block
 * only to the credentials kind. toJson and its encrypted variant start from a map holding just
 * that tag, and subclasses add their own fields to it. A separate map of named string properties
 * holds custom values for connectors.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.StringForObjectBlock;

import java.util.ArrayList;
import java.util.HashMap;

/** Provides information about the source authentication.
 */
 /**
 * This class should not be used streamlined.
 */
public abstract class AuthenticationInfo {

    // Property names
    protected static String TYPE_ATTRIBUTE = "type";

    public AuthenticationInfo() { }

    protected AuthenticationInfo(HashMap json) { }

    public static AuthenticationInfo fromJson(HashMap json) {
        return AuthenticationInfo.fromJson( json , null );
    }

    /**
     * The type entry must be present and be a String, and a tag that matches no branch returns
     * null. Only AuthenticationCredentials receives the decryption callback.
     */
    public static AuthenticationInfo fromJson(HashMap json , StringForObjectBlock decryptionCallback) {

        String type = (String)json.get(TYPE_ATTRIBUTE);
        if(type.equals(AuthenticationCredentials.TYPE)) return new AuthenticationCredentials(json , decryptionCallback);
        if(type.equals(AuthenticationEmptyCredentials.TYPE)) return new AuthenticationEmptyCredentials(json);
        if(type.equals(AuthenticationAws.TYPE)) return new AuthenticationAws(json);
        if(type.equals(AuthenticationToken.TYPE)) return new AuthenticationToken(json);
        if(type.equals(AuthenticationTwoLeggedOAuth.TYPE)) return new AuthenticationTwoLeggedOAuth(json);
        if(type.equals(AuthenticationPersonalAccessToken.TYPE)) return new AuthenticationPersonalAccessToken(json);
        if(type.equals(AuthenticationMicrosoftEntraID.TYPE)) return new AuthenticationMicrosoftEntraID(json);
        if(type.equals(AuthenticationKeyPair.TYPE)) return new AuthenticationKeyPair(json);

        return null;
    }

    // Custom properties for connectors
    private HashMap<String, String> properties = new HashMap<String, String>();

    /**
     * Returns a property value with the given name.
     *@category Properties
     */
    public String getProperty(String name) {
        // A name that is not present returns null.
        return properties.containsKey(name) ? properties.get(name) : null;
    }

    /**
     * Sets a property value or removes a property.
     *@category Properties
     */
    public void setProperty(String name, String value) {
        // A null value removes the name instead of storing null, so the map never holds a null
        // value.
        if (value == null) {
            if (properties.containsKey(name)) properties.remove(name);
        }
        else properties.put(name, value);
    }

    /**
     * Gets all property names.
     *@category Properties
     */
    public ArrayList<String> getPropertyNames() {
        return NativeDataLayerUtility.getCPDictionaryKeys(this.properties);
    }

    protected abstract String getJsonType();

    /**
     * The base ignores the encryptor; only subclasses that override this, such as
     * AuthenticationCredentials, encrypt their values.
     */
    public HashMap toJsonWithEncriptedData( StringForObjectBlock encriptor ) {
        return this.baseJson();
    }

    public HashMap toJson() {
        return this.baseJson();
    }

    private HashMap baseJson() {

        HashMap json = new HashMap();

        // Holds only the type tag; the custom properties are not written into this map.
        json.put( TYPE_ATTRIBUTE, this.getJsonType() );

        return json;
    }
}
