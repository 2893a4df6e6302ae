/*
 * Holds the connection property names under which Databricks credentials are written, not the
 * credential values themselves. Instances come only from the two factory methods, which fill every
 * field once. DatabricksAuthenticationProcessor reads these getters to decide which key each
 * credential value is stored under.
 */
package com.lorvotor.reportplus.datalayer.providers.databricks;

public class DatabricksAuthenticationKeys {

	private String _authMech;

	/**
	 * Setters are private and only the factories call them, so a built key set cannot change
	 * afterwards; their return value is never used.
	 */
	private String setAuthMech(String value) {
		_authMech = value;
		return value;
	}

	public String getAuthMech() {
		return _authMech;
	}

	private String _uID;

	private String setUID(String value) {
		_uID = value;
		return value;
	}

	public String getUID() {
		return _uID;
	}

	private String _pWD;

	private String setPWD(String value) {
		_pWD = value;
		return value;
	}

	public String getPWD() {
		return _pWD;
	}

	private String _auth_Flow;

	private String setAuth_Flow(String value) {
		_auth_Flow = value;
		return value;
	}

	public String getAuth_Flow() {
		return _auth_Flow;
	}

	private String _auth_AccessToken;

	private String setAuth_AccessToken(String value) {
		_auth_AccessToken = value;
		return value;
	}

	public String getAuth_AccessToken() {
		return _auth_AccessToken;
	}

	private String _auth_Client_ID;

	private String setAuth_Client_ID(String value) {
		_auth_Client_ID = value;
		return value;
	}

	public String getAuth_Client_ID() {
		return _auth_Client_ID;
	}

	private String _auth_Client_Secret;

	private String setAuth_Client_Secret(String value) {
		_auth_Client_Secret = value;
		return value;
	}

	public String getAuth_Client_Secret() {
		return _auth_Client_Secret;
	}

	private String _auth_Scope;

	private String setAuth_Scope(String value) {
		_auth_Scope = value;
		return value;
	}

	public String getAuth_Scope() {
		return _auth_Scope;
	}

	private String _oIDCDiscoveryEndpoint;

	private String setOIDCDiscoveryEndpoint(String value) {
		_oIDCDiscoveryEndpoint = value;
		return value;
	}

	public String getOIDCDiscoveryEndpoint() {
		return _oIDCDiscoveryEndpoint;
	}

	/**
	 * Private, so forODBC and forJDBC are the only way to obtain keys, and both set all nine
	 * names.
	 */
	private DatabricksAuthenticationKeys() {

	}

	public static DatabricksAuthenticationKeys forODBC() {
		DatabricksAuthenticationKeys keys = new DatabricksAuthenticationKeys();
		keys.setAuthMech("AuthMech");
		keys.setUID("UID");
		keys.setPWD("PWD");

		keys.setAuth_Flow("Auth_Flow");
		keys.setAuth_AccessToken("Auth_AccessToken");

		keys.setAuth_Client_ID("Auth_Client_ID");
		keys.setAuth_Client_Secret("Auth_Client_Secret");
		keys.setAuth_Scope("Auth_Scope");
		keys.setOIDCDiscoveryEndpoint("OIDCDiscoveryEndpoint");
		return keys;
	}
	
	public static DatabricksAuthenticationKeys forJDBC() {
		DatabricksAuthenticationKeys keys = new DatabricksAuthenticationKeys();
		keys.setAuthMech("AuthMech");
		keys.setUID("UID");
		keys.setPWD("PWD");

		keys.setAuth_Flow("Auth_Flow");
		keys.setAuth_AccessToken("Auth_AccessToken");

		// Only the client id, client secret and scope names differ from forODBC; every other name
		// matches it.
		keys.setAuth_Client_ID("OAuth2ClientId");
		keys.setAuth_Client_Secret("OAuth2Secret");
		keys.setAuth_Scope("OAuth2ConnAuthAuthscopeKey");
		keys.setOIDCDiscoveryEndpoint("OIDCDiscoveryEndpoint");
		return keys;
	}
}
