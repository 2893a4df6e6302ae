/*
 * Translates one AuthenticationInfo into Databricks connection properties. The caller supplies the
 * key names and a callback. process picks the first matching credential type, emits its fixed
 * mechanism and flow values plus the credential fields through the callback, and reports
 * unsupported types to the error block. Nothing is stored here, so the caller owns the resulting
 * properties.
 */
package com.lorvotor.reportplus.datalayer.providers.databricks;

import com.lorvotor.controls.DoubleStringBlock;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.AuthenticationMicrosoftEntraID;
import com.lorvotor.reportplus.datalayer.AuthenticationPersonalAccessToken;
import com.lorvotor.reportplus.datalayer.AuthenticationToken;
import com.lorvotor.reportplus.datalayer.AuthenticationTwoLeggedOAuth;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.HashMap;

public class DatabricksAuthenticationProcessor {

	private DatabricksAuthenticationKeys keys;
	private DoubleStringBlock addPropertyBlock;

	public DatabricksAuthenticationProcessor(DatabricksAuthenticationKeys keys, DoubleStringBlock addPropertyBlock) {
		this.keys = keys;
		this.addPropertyBlock = addPropertyBlock;
	}
	
	private void addProperty(String name, String value) {
		addPropertyBlock.invoke(name, value);
	}
	
	/**
	 * Returns true after writing the properties and false when the type is not handled. A null
	 * authinfo matches no instanceof test, so it also ends in the error branch. Properties are
	 * emitted as each branch runs, so an unsupported type emits none.
	 */
	public boolean process(AuthenticationInfo authinfo, DataLayerErrorBlock errorBlock) {
		HashMap properties = new HashMap();
		if (authinfo instanceof AuthenticationPersonalAccessToken) {
			AuthenticationPersonalAccessToken credentials = (AuthenticationPersonalAccessToken)authinfo;
			addProperty(keys.getAuthMech(), "3");
			addProperty(keys.getUID(), "token");
			addProperty(keys.getPWD(), credentials.getToken());
		} else if (authinfo instanceof AuthenticationToken) {
			AuthenticationToken credentials = (AuthenticationToken)authinfo;
			addProperty(keys.getAuthMech(), "11");
			addProperty(keys.getAuth_Flow(), "0");
			// This expects the token state and its token to be present, and it passes the current
			// access token through unchanged.
			addProperty(keys.getAuth_AccessToken(), credentials.getTokenState().getToken().getAccessToken());
		} else if (authinfo instanceof AuthenticationTwoLeggedOAuth) {
			AuthenticationTwoLeggedOAuth credentials = (AuthenticationTwoLeggedOAuth)authinfo;
			addProperty(keys.getAuthMech(), "11");
			addProperty(keys.getAuth_Flow(), "1");
			addProperty(keys.getAuth_Client_ID(), credentials.getClientId());
			addProperty(keys.getAuth_Client_Secret(), credentials.getClientSecret());
		} else if (authinfo instanceof AuthenticationMicrosoftEntraID) {
			AuthenticationMicrosoftEntraID credentials = (AuthenticationMicrosoftEntraID)authinfo;
			addProperty(keys.getAuthMech(), "11");
			addProperty(keys.getAuth_Flow(), "1");
			addProperty(keys.getAuth_Client_ID(), credentials.getClientId());
			addProperty(keys.getAuth_Client_Secret(), credentials.getClientSecret());
			// fixed scope of the Databricks resource
			addProperty(keys.getAuth_Scope(), "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default");
			addProperty(keys.getOIDCDiscoveryEndpoint(), "https://login.microsoftonline.com/" + credentials.getTenantId() + "/v2.0/.well-known/openid-configuration");
		} else {
			errorBlock.invoke(new ReportPlusError("Invalid authentication type."));
			return false;
		}
		
		return true;
	}
}
