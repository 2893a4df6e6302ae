package com.lorvotor.controls;

/**
 * The keys of an OAuth client, as the caller gives them.
 */
public class OAuthKeys {
	private String _clientId;
	private String _clientSecret;
	private String _redirectUri;
	private String _scope;
	private String _resource;

	public OAuthKeys(String clientId, String clientSecret, String redirectUri, String scope, String resource) {
		_clientId = clientId;
		_clientSecret = clientSecret;
		_redirectUri = redirectUri;
		_scope = scope;
		_resource = resource;
	}

	public String getClientId() {
		return _clientId;
	}

	public String getClientSecret() {
		return _clientSecret;
	}

	public String getRedirectUri() {
		return _redirectUri;
	}

	public String getScope() {
		return _scope;
	}

	public String getResource() {
		return _resource;
	}
}
