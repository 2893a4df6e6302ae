/*
 * Provides the fixed Intuit token address and the QuickBooks API base addresses, and reads an
 * account id from saved token state JSON.
 */
package com.lorvotor.controls;

/**
 * QuickBooks Online; the account id is the company (realm) id in the user info.
 */
public class QuickBooksOAuthProvider extends OAuthProvider {
	public static final String environmentSandbox = "sandbox";
	public static final String environmentProduction = "production";

	public QuickBooksOAuthProvider(String contextId) {
		// The provider has no keys of its own, so a refresh uses the keys saved with the token
		// state.
		super(contextId, null);
	}

	public String getTokenURL() {
		return "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
	}

	public static String getEnvironment() {
		return environmentProduction;
	}

	public static String getBaseUrl(boolean sandbox) {
		return sandbox ? "https://sandbox-quickbooks.api.intuit.com/" : "https://quickbooks.api.intuit.com/";
	}

	public static String accountId(String tokenStateJSON) {
		if (tokenStateJSON == null)
			return null;
		TokenState tokenState = TokenState.loadFromJSON(CPJSONObject.createFromString(tokenStateJSON));
		// The realm id is looked up under the key realmid in the user info; without user info the
		// result is null.
		return tokenState.getUserInfo() != null ? tokenState.getUserInfo().resolveStringForKey("realmid") : null;
	}
}
