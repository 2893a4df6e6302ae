package com.lorvotor.controls;

import java.util.HashMap;

/**
 * The account of a Facebook token (Graph API /me, id and name); the success block gets it as a
 * CPJSONObject.
 */
public class FacebookGetAccountInfo extends OAuthRequestBase {
	public FacebookGetAccountInfo(TokenState token, RequestSuccessBlock success, RequestErrorBlock error) {
		super("accountInfo", token, success, error);
	}

	@Override
	protected OAuthProvider resolveProvider(String contextId, TokenState token) {
		return new FacebookOAuthProvider(contextId);
	}

	@Override
	public String resolveBaseURL() {
		return "https://graph.facebook.com/me";
	}

	@Override
	public HashMap resolveParams() {
		HashMap params = super.resolveParams();
		params.put("fields", "id,name");
		return params;
	}
}
