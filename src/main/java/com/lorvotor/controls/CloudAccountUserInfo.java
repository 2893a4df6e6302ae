/*
 * Wraps the user-info JSON as given. getEmail and getUserId read only the keys "email" and
 * "userId"; any other key is read through resolveStringForKey.
 */
package com.lorvotor.controls;

/**
 * The user info of a signed-in account, as JSON.
 */
public class CloudAccountUserInfo {
	private CPJSONObject _json;

	public CloudAccountUserInfo(CPJSONObject json) {
		_json = json;
	}

	public boolean containsKey(String key) {
		return _json.containsKey(key);
	}

	public String resolveStringForKey(String key) {
		return _json.resolveStringForKey(key);
	}

	public String getEmail() {
		return _json.resolveStringForKey("email");
	}

	public String getUserId() {
		return _json.resolveStringForKey("userId");
	}

	public CPJSONObject getJSON() {
		return _json;
	}
}
