/*
 * OAuth provider for Facebook tokens with no keys of its own; refreshes go to the Graph
 * access-token address, and both accountId overloads delegate to accountIdOf.
 */
package com.lorvotor.controls;

public class FacebookOAuthProvider extends OAuthProvider {
	public FacebookOAuthProvider(String contextId) {
		super(contextId, null);
	}

	public String getTokenURL() {
		return "https://graph.facebook.com/oauth/access_token";
	}

	public static String accountId(TokenState tokenState) {
		return accountIdOf(tokenState);
	}

	public static String accountId(String tokenStateJSON) {
		return accountIdOf(tokenStateJSON);
	}
}
