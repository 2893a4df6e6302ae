package com.lorvotor.controls;

/**
 * A request made with an OAuth token: the access token goes as a Bearer header, an expired token
 * is refreshed first through the provider resolveProvider gives, and the response is JSON.
 */
public abstract class OAuthRequestBase extends SessionRequestBase {
	private String _contextId;
	private TokenState _tokenState;
	private OAuthProvider _provider;

	public OAuthRequestBase(String key, TokenState token, RequestSuccessBlock success, RequestErrorBlock error) {
		this(null, key, token, success, error);
	}

	public OAuthRequestBase(String contextId, String key, TokenState token, RequestSuccessBlock success, RequestErrorBlock error) {
		super(success, error);
		_contextId = contextId;
		_tokenState = token;
		identifier = key;
	}

	/**
	 * No provider by default, so an expired token is sent as it is.
	 */
	protected OAuthProvider resolveProvider(String contextId, TokenState token) {
		return null;
	}

	@Override
	protected TokenState resolveTokenState() {
		return _tokenState;
	}

	@Override
	protected OAuthProvider resolveOAuthProvider() {
		if (_provider == null)
			_provider = resolveProvider(_contextId, _tokenState);
		return _provider;
	}

	@Override
	public SessionResponseType resolveResponseType() {
		return SessionResponseType.JSON;
	}
}
