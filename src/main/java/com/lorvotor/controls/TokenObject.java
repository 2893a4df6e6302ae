package com.lorvotor.controls;

/**
 * An OAuth token as the token endpoint returns it (access_token, refresh_token, expires_in),
 * plus expirationTime, the expiry in milliseconds since 1970.
 */
public class TokenObject {
	private CPJSONObject _json;

	public TokenObject(CPJSONObject json) {
		_json = json != null ? json : new CPJSONObject();
		// A fresh token response carries only expires_in (seconds); its expiry is fixed here.
		if (!_json.containsKey("expirationTime") && _json.containsKey("expires_in"))
			_json.setValueForKey("expirationTime", System.currentTimeMillis() + _json.resolveLongForKey("expires_in") * 1000);
	}

	public String getAccessToken() {
		return _json.resolveStringForKey("access_token");
	}

	public String getRefreshToken() {
		return _json.resolveStringForKey("refresh_token");
	}

	public String resolveStringForKey(String key) {
		return _json.resolveStringForKey(key);
	}

	/**
	 * A token without expirationTime never expires.
	 */
	public boolean isExpired() {
		return _json.containsKey("expirationTime") && _json.resolveLongForKey("expirationTime") <= System.currentTimeMillis();
	}

	public java.util.HashMap getJSONObject() {
		return _json.getJSONObject();
	}
}
