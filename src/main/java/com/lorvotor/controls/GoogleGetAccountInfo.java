package com.lorvotor.controls;

/**
 * The Google account of a token (OAuth2 userinfo); the success block gets it as a CPJSONObject.
 */
public class GoogleGetAccountInfo extends OAuthRequestBase {
	public GoogleGetAccountInfo(String contextId, TokenState token, RequestSuccessBlock success, RequestErrorBlock error) {
		super(contextId, "accountInfo", token, success, error);
	}

	@Override
	protected OAuthProvider resolveProvider(String contextId, TokenState token) {
		return new GoogleOAuthProvider(contextId, token.getProviderKeys(), token.getProvider());
	}

	@Override
	public String resolveBaseURL() {
		return "https://www.googleapis.com/oauth2/v2/userinfo";
	}
}
