/*
 * Holds the user, password and domain that SSRSRequestBase passes to SoapRequestBase for each
 * report server call; values are stored exactly as given.
 */
package com.lorvotor.controls;

public class RQCredentials {
	private String _user;
	private String _password;
	private String _domain;

	public RQCredentials(String user, String password, String domain) {
		_user = user;
		_password = password;
		_domain = domain;
	}

	public String getUser() {
		return _user;
	}

	public String getPassword() {
		return _password;
	}

	public String getDomain() {
		return _domain;
	}
}
