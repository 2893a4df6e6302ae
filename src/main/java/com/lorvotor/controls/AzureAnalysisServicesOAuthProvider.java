package com.lorvotor.controls;

/**
 * Azure Analysis Services signs in with Microsoft Entra ID; tenantId null means "common". The
 * resource is asked for at sign-in, which is not made here.
 */
public class AzureAnalysisServicesOAuthProvider extends OAuthProvider {
	private String _tenantId;

	public AzureAnalysisServicesOAuthProvider(String contextId, OAuthKeys keys, String tenantId, String resource) {
		super(contextId, keys);
		_tenantId = tenantId;
	}

	public String getTokenURL() {
		return "https://login.microsoftonline.com/" + (_tenantId != null ? _tenantId : "common") + "/oauth2/token";
	}

	public static String accountId(String tokenStateJSON) {
		return accountIdOf(tokenStateJSON);
	}
}
