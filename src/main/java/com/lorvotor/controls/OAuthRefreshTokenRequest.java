/*
 * Builds and handles one token refresh. resolvePostContent builds a form body, and the request
 * posts it to the provider's token address and expects JSON. The success block then updates the
 * caller's token state in place and reports through the callback.
 */
package com.lorvotor.controls;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a refresh to the provider's token address (grant_type refresh_token, or
 * client_credentials for a two-legged provider, with the client keys) and puts the new token in
 * the token state. A new token without refresh_token keeps the old refresh token.
 */
public class OAuthRefreshTokenRequest extends SessionRequestBase {
	private TokenState _tokenState;
	private OAuthProvider _provider;
	private HashMap _additionalParameters;

	public OAuthRefreshTokenRequest(String key, TokenState tokenState, OAuthProvider provider, HashMap additionalParameters, final OAuthTokenStateCallback callback) {
		identifier = key;
		_tokenState = tokenState;
		_provider = provider;
		_additionalParameters = additionalParameters;
		// The response type is checked before any token work; a response that is not a JSON object
		// counts as a failure and leaves the token state unchanged.
		setBlocks(new RequestSuccessBlock() {
			public void invoke(RequestBase request, Object response) {
				if (!(response instanceof CPJSONObject)) {
					callback.tokenStateRefreshFailed(new CloudError("The token response is not a JSON object", null));
					return;
				}
				CPJSONObject json = (CPJSONObject)response;
				// Read before setToken replaces the token; a state without a token has no old
				// refresh token to carry over.
				String oldRefreshToken = _tokenState.getToken() != null ? _tokenState.getToken().getRefreshToken() : null;
				if (!json.containsKey("refresh_token") && oldRefreshToken != null)
					json.setValueForKey("refresh_token", oldRefreshToken);
				// The response JSON, with the old refresh token added if it was missing, becomes
				// the new token of the same TokenState object the caller holds.
				_tokenState.setToken(new TokenObject(json));
				callback.tokenStateRefreshed(_tokenState);
			}
		}, new RequestErrorBlock() {
			public void invoke(RequestBase request, CloudError error) {
				// A 400 or 401 from the token address is marked as needing a new authorization;
				// other codes keep their error type.
				if (error.getErrorCode() == 400 || error.getErrorCode() == 401)
					error.setErrorType(CloudErrorType.NEEDS_OAUTHORIZE);
				callback.tokenStateRefreshFailed(error);
			}
		}, null);
	}

	@Override
	public String resolveBaseURL() {
		return _provider.getTokenURL();
	}

	@Override
	public SessionHTTPMethod resolveHTTPMethod() {
		return SessionHTTPMethod.POST;
	}

	@Override
	public SessionResponseType resolveResponseType() {
		return SessionResponseType.JSON;
	}

	@Override
	public String resolvePostContent() {
		// The provider's own keys take priority over those saved with the token state; with
		// neither, the form has no client_id or client_secret.
		OAuthKeys keys = _provider.getKeys() != null ? _provider.getKeys() : _tokenState.getProviderKeys();
		HashMap form = new HashMap();
		if (_provider.isTwoLegged()) {
			form.put("grant_type", "client_credentials");
		} else {
			form.put("grant_type", "refresh_token");
			form.put("refresh_token", _tokenState.getToken().getRefreshToken());
		}
		if (keys != null && keys.getClientId() != null)
			form.put("client_id", keys.getClientId());
		if (keys != null && keys.getClientSecret() != null)
			form.put("client_secret", keys.getClientSecret());
		// Added last, so on a key clash an additional parameter replaces grant_type, refresh_token
		// or a client key.
		if (_additionalParameters != null)
			form.putAll(_additionalParameters);
		StringBuilder sb = new StringBuilder();
		// Fields come out in HashMap order, so their order in the body is not fixed; each key and
		// value is encoded with encodeComponent.
		for (Object o : form.entrySet()) {
			Map.Entry e = (Map.Entry)o;
			if (sb.length() > 0)
				sb.append('&');
			sb.append(RQHTTPUtils.encodeComponent(e.getKey().toString())).append('=').append(RQHTTPUtils.encodeComponent(String.valueOf(e.getValue())));
		}
		return sb.toString();
	}
}
