/*
 * OAuth provider for HubSpot; refreshes go to HubSpot's v1 token address, with the given keys or
 * none.
 */
package com.lorvotor.controls;

public class HubspotOAuthProvider extends OAuthProvider {
	public HubspotOAuthProvider(String contextId) {
		this(contextId, null);
	}

	public HubspotOAuthProvider(String contextId, OAuthKeys keys) {
		super(contextId, keys);
	}

	public String getTokenURL() {
		return "https://api.hubapi.com/oauth/v1/token";
	}
}
