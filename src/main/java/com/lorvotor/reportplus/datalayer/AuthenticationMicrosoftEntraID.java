/*
 * Holds Microsoft Entra ID client credentials, a tenant ID, client ID and client secret, under the
 * microsoftEntraID type tag. The JSON constructor and toJson share the three key constants. toJson
 * adds them to the base map, which already carries the tag that AuthenticationInfo.fromJson uses
 * to select this class.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 *  This class should not be used streamlined.
 * */
public class AuthenticationMicrosoftEntraID extends AuthenticationInfo {

    public static String TYPE = "microsoftEntraID";

    /**
     * Key names shared by the JSON constructor and toJson; renaming only one side loses that field
     * on reload.
     */
    private static final String TENANT_ID = "tenantId";
    private static final String CLIENT_ID = "clientId";
    private static final String CLIENT_SECRET = "clientSecret";

    private String _tenantId;

    /**
     * User tenant Id of Entra ID
     *@category Properties
     */
    public String setTenantId(String value) {
        _tenantId = value;
        return value;
    }
    public String getTenantId() {
        return _tenantId;
    }

    private String _clientId;

    /**
     * User client Id of Entra ID
     *@category Properties
     */
    public String setClientId(String value) {
        _clientId = value;
        return value;
    }
    public String getClientId() {
        return _clientId;
    }

    private String _clientSecret;

    /**
     * User clientSecret of Entra ID
     *@category Properties
     */
    public String setClientSecret(String value) {
        _clientSecret = value;
        return value;
    }
    public String getClientSecret() {
        return _clientSecret;
    }

    public AuthenticationMicrosoftEntraID(){
        super();
    }

    /**
     * Sets all three fields in one call, whereas the no-argument constructor leaves them null for
     * the setters to fill.
     */
    public AuthenticationMicrosoftEntraID(String tenantId , String clientId , String clientSecret){

        super();

        setTenantId(tenantId);
        setClientId(clientId);
        setClientSecret(clientSecret);
    }

    public AuthenticationMicrosoftEntraID(HashMap json){

        super(json);

        setTenantId(JsonUtility.loadString(json , TENANT_ID));
        setClientId(JsonUtility.loadString(json , CLIENT_ID));
        setClientSecret(JsonUtility.loadString(json , CLIENT_SECRET));
    }

    @Override
    public HashMap toJson() {

        HashMap d = super.toJson();

        JsonUtility.saveObject( d, TENANT_ID, this.getTenantId() );
        JsonUtility.saveObject( d, CLIENT_ID, this.getClientId() );
        JsonUtility.saveObject( d, CLIENT_SECRET, this.getClientSecret() );

        return d;
    }

    @Override
    protected String getJsonType() {
        return TYPE;
    }
}
