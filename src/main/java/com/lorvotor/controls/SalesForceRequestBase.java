package com.lorvotor.controls;

/**
 * A call to the Salesforce REST API of an org (its instance address), with the org's OAuth token;
 * an expired token is refreshed at the Salesforce token address.
 */
abstract class SalesForceRequestBase extends OAuthRequestBase {
	static final String API_VERSION = "v58.0";

	private String _baseUrl;

	SalesForceRequestBase(String key, TokenState token, String baseUrl, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, success, error);
		_baseUrl = baseUrl;
	}

	@Override
	protected OAuthProvider resolveProvider(String contextId, TokenState token) {
		return new SalesForceOAuthProvider(contextId);
	}

	@Override
	public String resolveBaseURL() {
		return SoapRequestBase.joinUrl(_baseUrl, "/services/data/" + API_VERSION);
	}
}
