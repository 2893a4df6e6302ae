package com.lorvotor.controls;

/**
 * One Google address serves every Google service; the service type is not needed to refresh.
 */
public class GoogleOAuthProvider extends OAuthProvider {
	public GoogleOAuthProvider(String contextId, CloudProviderType cloudProvider) {
		this(contextId, null, cloudProvider);
	}

	public GoogleOAuthProvider(String contextId, OAuthKeys keys, CloudProviderType cloudProvider) {
		super(contextId, keys);
	}

	public String getTokenURL() {
		return "https://oauth2.googleapis.com/token";
	}
}
