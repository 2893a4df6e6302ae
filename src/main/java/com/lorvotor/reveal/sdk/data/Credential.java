package com.lorvotor.reveal.sdk.data;

/**
 * The base class for all supported credentials.
 */
public abstract class Credential {
	/**
	 * The id of the Credential
	 */
	private String _id;
	/**
	 * Returns the value just assigned.
	 */
	public String setId(String value) {
		return _id = value;
	}
	public String getId() {
		return _id;
	}
	/**
	 * Get the type of the Credential
	 */
	private CredentialType _credentialType = CredentialType.__DEFAULT;
	/**
	 * Private, so the type is fixed once the constructor has run.
	 */
	private CredentialType setCredentialType(CredentialType value) {
		return _credentialType = value;
	}
	public CredentialType getCredentialType() {
		return _credentialType;
	}
	/**
	 * Initializes a new instance of the Credential class.
	 *
	 * @param credentialType The Credential type.
	 */
	public Credential(CredentialType credentialType) {
		setCredentialType(credentialType);
	}
}
