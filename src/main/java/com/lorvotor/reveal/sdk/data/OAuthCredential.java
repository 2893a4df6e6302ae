package com.lorvotor.reveal.sdk.data;

import com.lorvotor.controls.JWTDecoder;
import com.lorvotor.controls.NativeDateUtility;

import java.util.Calendar;

/**
 * Represents a Credential with an OAuth token to a provider.
 */
public class OAuthCredential extends Credential {
	/**
	 * Initializes a new instance of the OAuthCredential class.
	 */
	public OAuthCredential() {
		super(CredentialType.OAUTH);
	}
	/**
	 * Gets or sets the provider key id.
	 */
	private String _providerKey;
	public String setProviderKey(String value) {
		return _providerKey = value;
	}
	public String getProviderKey() {
		return _providerKey;
	}
	/**
	 * Gets or sets the access token expiration time in Seconds
	 */
	private int _expiresIn;
	/**
	 * Stored independently of expiration. Setting one does not update the other.
	 */
	public int setExpiresIn(int value) {
		return _expiresIn = value;
	}
	public int getExpiresIn() {
		return _expiresIn;
	}
	/**
	 * Gets or sets the access token expiration time in millis since 1 January 1970 UTC
	 */
	private long _expiration;
	public long setExpiration(long value) {
		return _expiration = value;
	}
	public long getExpiration() {
		return _expiration;
	}
	/**
	 * Gets or sets the Access Token
	 */
	private String _accessToken;
	public String setAccessToken(String value) {
		return _accessToken = value;
	}
	public String getAccessToken() {
		return _accessToken;
	}
	/**
	 * Gets or sets the Refresh Token
	 */
	private String _refreshToken;
	public String setRefreshToken(String value) {
		return _refreshToken = value;
	}
	public String getRefreshToken() {
		return _refreshToken;
	}
	/**
	 * Gets or sets the Id Token
	 */
	private String _idToken;
	public String setIdToken(String value) {
		return _idToken = value;
	}
	public String getIdToken() {
		return _idToken;
	}
	/**
	 * Checks whether the OAuth credential has expired.
	 *
	 * @param now Current time
	 * @param toleranceMillis The expiration tolerance in milliseconds
	 * @return true if the credential has an expiration and now is within the tolerance of it or past it
	 */
	public boolean isExpired(Calendar now, long toleranceMillis) {
		// Zero means no expiration is set, so the credential never counts as expired.
		if (getExpiration() == 0) {
			return false;
		}
		long nowUnix = NativeDateUtility.toUnixTimeMillis(now);
		// For example, expiration 100,000 with tolerance 5,000 counts as expired from 95,000
		// onward, inclusive.
		return nowUnix >= getExpiration() - toleranceMillis;
	}
	/**
	 * Gets the JWTDecoder of the IdToken.
	 */
	public JWTDecoder decodeJwt() {
		// Decodes the id token, not the access token.
		return JWTDecoder.decode(getIdToken());
	}
}
