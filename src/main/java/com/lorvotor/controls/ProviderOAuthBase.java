package com.lorvotor.controls;

/**
 * An account signed in with OAuth; its JSON form is that of its token state.
 */
public abstract class ProviderOAuthBase extends ProviderBase {
	private TokenState _tokenState;

	public ProviderOAuthBase(String contextId) {
		super(contextId);
	}

	/**
	 * The token state of the account, as its sign-in gives it.
	 */
	public TokenState setTokenState(TokenState value) {
		_tokenState = value;
		return value;
	}

	public TokenState getTokenState() {
		return _tokenState;
	}

	public String getAccountId() {
		return accountIdOf(_tokenState);
	}

	/**
	 * Properties saved with the account besides Id and Name; none by default.
	 */
	public CPJSONObject getAdditionalAuthProperties() {
		return new CPJSONObject();
	}

	public String convertToString() {
		return _tokenState != null ? _tokenState.getJSON().convertToString() : null;
	}

	/**
	 * The user id of the account, else its email, else the token state's additional identifier.
	 */
	protected static String accountIdOf(TokenState tokenState) {
		if (tokenState == null)
			return null;
		CloudAccountUserInfo userInfo = tokenState.getUserInfo();
		if (userInfo != null && userInfo.getUserId() != null)
			return userInfo.getUserId();
		if (userInfo != null && userInfo.getEmail() != null)
			return userInfo.getEmail();
		return tokenState.getAdditionalIdentifier();
	}

	/**
	 * accountIdOf for a token state saved as JSON text.
	 */
	protected static String accountIdOf(String tokenStateJSON) {
		if (tokenStateJSON == null)
			return null;
		return accountIdOf(TokenState.loadFromJSON(CPJSONObject.createFromString(tokenStateJSON)));
	}
}
