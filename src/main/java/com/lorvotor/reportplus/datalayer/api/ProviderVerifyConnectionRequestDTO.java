/*
 * Builds a connection-verify request from client JSON and, when account credentials are supplied,
 * attaches authentication info chosen by account type. The base constructor reads the map after
 * only dataSource is capitalized; the constructor then reads the account keys from the same map
 * under their client names. AWS accounts get AWS authentication, OAuth accounts get a token built
 * from the nested account JSON, and every other case falls back to plain credentials. The account
 * id is stored on whichever object is chosen.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.AccountType;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.controls.TokenObject;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.datalayer.AuthenticationAws;
import com.lorvotor.reportplus.datalayer.AuthenticationCredentials;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;

import java.util.HashMap;

public class ProviderVerifyConnectionRequestDTO extends ProviderVerifyConnectionRequest implements IJSONDeserializable {
	
	private String _accountId;
	/**
	Optional if there are no requirements to reuse existing account information.
	*/
	public String setAccountId(String value)
	{
		_accountId = value;
		return value;
	}
	
	public String getAccountId()
	{
		return _accountId;
	}
	
	private Number _accountType;
	/**
	Optionally specifies an account type.
	*/
	public Number setAccountType(Number value)
	{
		_accountType = value;
		return value;
	}
	
	public Number getAccountType()
	{
		return _accountType;
	}
	
	public ProviderVerifyConnectionRequestDTO(HashMap json) {
	    super(ProviderVerifyConnectionRequestDTO.transform(json));
	    this.setAccountId(JsonUtility.loadString(json, "accountId"));
	    // accountType is a nullable Number. A missing value leaves the type unset, which leads to
	    // the plain credentials branch below.
	    this.setAccountType(JsonUtility.loadOptionalInt(json, "accountType"));
	    
	    // Authentication info is built only when the accountUsername key exists; otherwise none is
	    // set by this constructor.
	    if (json.containsKey("accountUsername"))
	    {
	        String userName = JsonUtility.loadString(json, "accountUsername");
	        String password = JsonUtility.loadString(json, "accountPassword");
	        String domain = JsonUtility.loadString(json, "accountDomain");
	        AuthenticationInfo authInfo = null;
	        // An empty domain is treated the same as a missing one.
	        if (StringHelper.isNullOrEmpty(domain))
	        	domain = null;
	        if (!NativeNullableUtility.isNullInt(this.getAccountType())) {
	        	int accountTypeInt = NativeNullableUtility.unwrapInt(this.getAccountType());
	        	if (accountTypeInt == AccountType.AWS.getValue())
	            {
	                authInfo = new AuthenticationAws(userName, password, domain);
	            }
	        	else if (accountTypeInt == AccountType.OAUTH.getValue()) {
	        		AuthenticationToken authToken = new AuthenticationToken();
	        		if (json.containsKey("account")) {
	        			// The account value must be a HashMap or this cast fails. It is serialized
	        			// and reparsed to get a CPJSONObject. If either the account or its token
	        			// is absent, the token object is still used, with no token set.
	        			HashMap accountJson = (HashMap)json.get("account");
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
	        
	        // Reached for a null account type, or one that is neither AWS nor OAuth.
	        if (authInfo == null)
	        {
	        	authInfo = new AuthenticationCredentials(userName, password, domain);
	        }
	        // The property is set even when accountId was absent from the JSON.
	        authInfo.setProperty("accountId", this.getAccountId());
	        this.setAuthenticationInfo(authInfo);
	    }
	}
	
	private static HashMap transform(HashMap json)
    {
        // NOTE: keeping accountUsername, accountPassword, accountDomain and accountId as they are
        DTOUtil.capitalize(json, "dataSource");
        return json;
    }
}
