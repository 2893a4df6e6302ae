package com.lorvotor.controls;

/**
 * The OAuth state of one signed-in account: its token, user info and provider type, and the
 * request factory that knows its client keys and how to refresh it. Saved as JSON with the keys
 * _type, token, userInfo, additionalIdentifier and provider.
 */
public class TokenState {
	private TokenObject _token;
	private CloudAccountUserInfo _userInfo;
	private String _additionalIdentifier;
	private CloudProviderType _provider;
	private IRequestFactory _requestFactory;

	public TokenState() {
	}

	public TokenState(IRequestFactory requestFactory) {
		_requestFactory = requestFactory;
	}

	public static TokenState loadFromJSON(CPJSONObject json) {
		TokenState state = "TokenState".equals(json.resolveStringForKey("_type")) ? new TokenState(new RequestFactory()) : new EMTokenState(new RequestFactory(), null);
		state.loadJSON(json);
		return state;
	}

	/**
	 * JSON without a "token" object is taken as the token itself (access_token at the top level).
	 */
	public void loadJSON(CPJSONObject json) {
		CPJSONObject token = json.containsKey("token") ? json.resolveJSONForKey("token") : json;
		_token = token != null ? new TokenObject(token) : null;
		CPJSONObject userInfo = json.resolveJSONForKey("userInfo");
		_userInfo = userInfo != null ? new CloudAccountUserInfo(userInfo) : null;
		_additionalIdentifier = json.resolveStringForKey("additionalIdentifier");
		String provider = json.resolveStringForKey("provider");
		_provider = provider != null ? CloudProviderType.valueOf(provider) : null;
	}

	public CPJSONObject getJSON() {
		CPJSONObject json = new CPJSONObject();
		json.setValueForKey("_type", getJsonType());
		if (_token != null)
			json.setValueForKey("token", _token.getJSONObject());
		if (_userInfo != null)
			json.setJSONForKey("userInfo", _userInfo.getJSON());
		if (_additionalIdentifier != null)
			json.setValueForKey("additionalIdentifier", _additionalIdentifier);
		if (_provider != null)
			json.setValueForKey("provider", _provider.name());
		return json;
	}

	protected String getJsonType() {
		return "TokenState";
	}

	public TokenObject setToken(TokenObject value) {
		_token = value;
		return value;
	}

	public TokenObject getToken() {
		return _token;
	}

	public CloudAccountUserInfo getUserInfo() {
		return _userInfo;
	}

	public String getAdditionalIdentifier() {
		return _additionalIdentifier;
	}

	public CloudProviderType setProvider(CloudProviderType value) {
		_provider = value;
		return value;
	}

	public CloudProviderType getProvider() {
		return _provider;
	}

	public IRequestFactory getRequestFactory() {
		return _requestFactory;
	}

	/**
	 * The client keys of this account's provider, as its request factory gives them; null without
	 * a factory.
	 */
	public OAuthKeys getProviderKeys() {
		return _requestFactory != null ? _requestFactory.resolveKeys(_provider) : null;
	}
}
