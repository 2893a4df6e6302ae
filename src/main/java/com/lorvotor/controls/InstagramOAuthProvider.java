package com.lorvotor.controls;

/**
 * Instagram business accounts sign in through Facebook, so tokens go to the Facebook address.
 */
public class InstagramOAuthProvider extends OAuthProvider {
	public InstagramOAuthProvider(String contextId) {
		super(contextId, null);
	}

	public String getTokenURL() {
		return "https://graph.facebook.com/oauth/access_token";
	}
}
