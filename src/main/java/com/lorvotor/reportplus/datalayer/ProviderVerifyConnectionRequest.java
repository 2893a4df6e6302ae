/*
 * Builds a request that asks a provider to verify a connection, carrying a data source,
 * authentication info and account fields. It is created either directly from objects or from a
 * JSON map. The JSON constructor first renames the lowercase "dataSource" key. It then picks an
 * AuthenticationInfo kind from the account type: AWS, OAuth token, or plain credentials as the
 * fallback. toJsonWithEncriptedData and fromJsonWithEncriptedData pass the username, password and
 * domain through caller-supplied encrypt and decrypt blocks. The decrypted map is then fed back
 * into the JSON constructor.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.AccountType;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.StringForObjectBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.controls.TokenObject;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.datalayer.api.DTOUtil;

import java.util.HashMap;

public class ProviderVerifyConnectionRequest implements IJSONDeserializable, IEncryptedRequest, IDataLayerDataSourceRequest {

    private BaseDataSource _dataSource;
    public BaseDataSource setDataSource(BaseDataSource value)
    { return _dataSource = value; }
    public BaseDataSource getDataSource() {
        return _dataSource;
    }

    private AuthenticationInfo _authenticationInfo;
    public AuthenticationInfo setAuthenticationInfo(AuthenticationInfo value)
    {return _authenticationInfo = value; }
    public AuthenticationInfo getAuthenticationInfo()
    { return _authenticationInfo; }
    
    /**
     * The setter is private, and both constructors assign a fresh VerifyRequestContext, so the
     * context is never null after construction.
     */
    private VerifyRequestContext _context;
    private VerifyRequestContext setContext(VerifyRequestContext value)
    {return _context = value; }
    public VerifyRequestContext getContext()
    { return _context; }
    

    private String _accountId;
    public String setAccountId(String value)
    {return _accountId = value; }
    public String getAccountId()
    { return _accountId; }

    private Number _accountType;
    public Number setAccountType(Number value)
    {return _accountType = value; }
    public Number getAccountType()
    { return _accountType; }

    public ProviderVerifyConnectionRequest(BaseDataSource ds, AuthenticationInfo authInfo)
    {
        setContext(new VerifyRequestContext());
        setDataSource(ds);
        setAuthenticationInfo(authInfo);
    }

    /**
     * The passed map is changed in place. fromRequestJson must run first so that an incoming
     * "dataSource" key is already "DataSource" when it is looked up below.
     */
    public ProviderVerifyConnectionRequest(HashMap json) {
        fromRequestJson(json);

        if (json.containsKey("DataSource")) {
            HashMap dsJson = (HashMap)json.get("DataSource");
            setDataSource(BaseDataSource.fromJson(NativeDataLayerUtility.getJsonObject(dsJson)));
        }

        setContext(new VerifyRequestContext());

        // The account ID is loaded before authentication is built, because it is copied into the
        // authInfo further down.
        setAccountId(JsonUtility.loadString(json, "accountId"));
        setAccountType(JsonUtility.loadOptionalInt(json, "accountType"));
        // Authentication is built only when "accountUsername" is present; without it the
        // authentication info stays unset by this constructor.
        if (json.containsKey("accountUsername")) {
            String userName = JsonUtility.loadString(json, "accountUsername");
            String password = JsonUtility.loadString(json, "accountPassword");
            String domain = JsonUtility.loadString(json, "accountDomain");


            AuthenticationInfo authInfo = null;
            // An empty domain string is turned into null so the authentication objects get null
            // instead of "".
            if (StringHelper.isNullOrEmpty(domain))
                domain = null;

            // With no account type, or a type matching neither AWS nor OAUTH, authInfo stays null
            // here and falls back to AuthenticationCredentials below.
            if (!NativeNullableUtility.isNullInt(getAccountType())) {
                int accountTypeInt = NativeNullableUtility.unwrapInt(getAccountType());

                if (accountTypeInt == AccountType.AWS.getValue()) {
                    authInfo = new AuthenticationAws(userName, password, domain);
                } else if (accountTypeInt == AccountType.OAUTH.getValue()) {
                    // For OAuth the username and password are not used; the token comes from the
                    // nested "account" object. If that object or its "token" key is missing, the
                    // token object is returned with no token set.
                    AuthenticationToken authToken = new AuthenticationToken();

                    // the token is read from the account object
                    if (json.containsKey("account")) {
                        HashMap accountJson = (HashMap)json.get("account");
                        // The nested map is serialized and reparsed into a CPJSONObject so that
                        // its "token" entry can be resolved as a JSON object.
                        CPJSONObject accountJsonO = CPJSONObject.createFromString(NativeJSONUtility.serialize(accountJson));
                        if (accountJsonO.containsKey("token")) {
                            CPJSONObject token = accountJsonO.resolveJSONForKey("token");
                            authToken.setToken(token.convertToString());
                            authToken.setTokenState(new TokenState());
                            authToken.getTokenState().setToken(new TokenObject(token));
                        }
                    }

                    authInfo = authToken;
                }
            }

            if (authInfo == null)
                authInfo = new AuthenticationCredentials(userName, password, domain);

            // store account ID in authInfo from the request
            authInfo.setProperty("accountId", getAccountId());
            setAuthenticationInfo(authInfo);
        }
    }

    /**
     * Only the data source is written, under "DataSource", then renamed to "dataSource" by
     * toRequestJson. Account fields are added only by toJsonWithEncriptedData.
     */
    public HashMap toJson() {
        HashMap json = new HashMap();
        if (getDataSource() != null)
            json.put("DataSource", getDataSource().toJson());

        toRequestJson(json);
        return json;
    }

    /**
     * Returns the same map it was given, after mutating it.
     */
    public static HashMap fromRequestJson(HashMap json) {
        DTOUtil.capitalize(json, "dataSource");
        return json;
    }
    
    public static void toRequestJson(HashMap json) {
        DTOUtil.rename(json, "DataSource", "dataSource");
    }

    public HashMap toJsonWithEncriptedData(StringForObjectBlock encriptor) {
        HashMap json = toJson();

        JsonUtility.saveObject(json, "accountId", getAccountId());
        JsonUtility.saveOptionalInt(json, "accountType", getAccountType());

        // The username, password and domain are written only when authInfo is an
        // AuthenticationCredentials. Otherwise no "accountUsername" key exists, and the JSON
        // constructor builds no authentication from the result.
        if (getAuthenticationInfo() instanceof AuthenticationCredentials) {
            AuthenticationCredentials authCreds = (AuthenticationCredentials)getAuthenticationInfo();

            JsonUtility.saveObject(json, "accountUsername", encriptor.invoke(authCreds.getUser()));
            JsonUtility.saveObject(json, "accountPassword", encriptor.invoke(authCreds.getPassword()));
            JsonUtility.saveObject(json, "accountDomain", encriptor.invoke(authCreds.getDomain()));
        }

        return json;
    }

    public static ProviderVerifyConnectionRequest fromJsonWithEncriptedData(HashMap json, StringForObjectBlock decryptor) {
        // The three fields are decrypted in place only when "accountUsername" exists, matching the
        // condition under which they were encrypted.
        if (json != null && json.containsKey("accountUsername")) {
            JsonUtility.saveObject(json, "accountUsername", decryptor.invoke(json.get("accountUsername")));
            JsonUtility.saveObject(json, "accountPassword", decryptor.invoke(json.get("accountPassword")));
            JsonUtility.saveObject(json, "accountDomain", decryptor.invoke(json.get("accountDomain")));    
        }
        
        return new ProviderVerifyConnectionRequest(json);
    }


    /*
     * IDataLayerDataSourceRequest implementation
     */

    public BaseDataSource getResourceOrMainDataSource() {
        return getDataSource();
    }

    public BaseRequestContext getBaseRequestContext() {
        return getContext();
    }
}
