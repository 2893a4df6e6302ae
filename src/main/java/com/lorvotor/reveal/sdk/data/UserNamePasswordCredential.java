package com.lorvotor.reveal.sdk.data;

/**
 * Represents a Credential with username and password for login.
 */
public class UserNamePasswordCredential extends Credential {
	/**
	 * Sets the user name for credential.
	 */
	private String _userName;
	public String setUserName(String value) {
		return _userName = value;
	}
	public String getUserName() {
		return _userName;
	}
	/**
	 * Sets the password for credential.
	 */
	private String _password;
	public String setPassword(String value) {
		return _password = value;
	}
	public String getPassword() {
		return _password;
	}
	/**
	 * Initializes a new instance of the UserNamePasswordCredential class.
	 */
	public UserNamePasswordCredential() {
		super(CredentialType.USER_NAME_PASSWORD);
	}
	/**
	 * Initializes a new instance of the UserNamePasswordCredential class.
	 *
	 * @param userName The user name.
	 * @param password The password.
	 */
	public UserNamePasswordCredential(String userName, String password) {
		// Chaining to this() sets the credential type before the fields are assigned.
		this();
		setUserName(userName);
		setPassword(password);
	}
}
