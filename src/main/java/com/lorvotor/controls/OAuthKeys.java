package com.lorvotor.controls;

/**
 * The keys of an OAuth client, as the caller gives them.
 */
public class OAuthKeys {
	private String _clientId;
	private String _clientSecret;

	public OAuthKeys(String clientId, String clientSecret, String redirectUri, String scope, String resource) {
		_clientId = clientId;
		_clientSecret = clientSecret;
	}

	public String getClientId() {
		return _clientId;
	}

	public String getClientSecret() {
		return _clientSecret;
	}
}
