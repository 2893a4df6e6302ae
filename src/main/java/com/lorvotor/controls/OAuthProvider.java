package com.lorvotor.controls;

/**
 * An OAuth service: where its tokens are refreshed and the client keys to use there. Without keys
 * of its own, a refresh uses those of the token state.
 */
public abstract class OAuthProvider extends ProviderOAuthBase {
	private OAuthKeys _keys;

	public OAuthProvider(String contextId, OAuthKeys keys) {
		super(contextId);
		_keys = keys;
	}

	public OAuthKeys getKeys() {
		return _keys;
	}

	public String getClientID() {
		return _keys != null ? _keys.getClientId() : null;
	}

	public String getClientSecret() {
		return _keys != null ? _keys.getClientSecret() : null;
	}

	/**
	 * The address a refresh posts to.
	 */
	public abstract String getTokenURL();

	/**
	 * Two-legged providers get new tokens with the client credentials alone.
	 */
	public boolean isTwoLegged() {
		return false;
	}
}
