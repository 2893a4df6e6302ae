/*
 * Lists the two credential kinds, each with a stable integer code; the integer lookup maps any
 * unknown code to the default kind.
 */
package com.lorvotor.reveal.sdk.data;

/**
 * A set of valid values for a Credential type
 */
public enum CredentialType {
	USER_NAME_PASSWORD(0), OAUTH(1);
	
	private int _value;
	public static final CredentialType __DEFAULT;
	static {
		__DEFAULT = USER_NAME_PASSWORD;
	}
	CredentialType(final int value) { this._value = value; }
	public int getValue() { return this._value; }
	public static CredentialType valueOf(final int i) {
		switch(i) {
		// An unknown code such as 5 falls back to USER_NAME_PASSWORD instead of throwing.
		default: return __DEFAULT;
		case 0: return USER_NAME_PASSWORD;
		case 1: return OAUTH;
		}
	}
}
