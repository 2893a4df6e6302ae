package com.lorvotor.reportplus.datalayer;

import java.util.HashMap;

/**
 *  Represents authentication credentials that needs a client ID and secret. This credentials are used for Two-Legged OAuth authentication.
 *  @mlnotsupported
 **/
public class AuthenticationTwoLeggedOAuth extends AuthenticationInfo
{
	public static String TYPE = "twoLeggedOAuth";

	/**
	 * These key names are shared by toJson and the JSON constructor, so changing one breaks
	 * loading of saved credentials.
	 */
	private final static String CLIENT_ID = "clientId";
	private final static String CLIENT_SECRET = "clientSecret";

	private String _clientId;
	
    public String setClientId(String value)
	{
		_clientId = value;
		return value;
	}
	
	public String getClientId()
	{
		return _clientId;
	}

	private String _clientSecret;

    public String setClientSecret(String value)
	{
		_clientSecret = value;
		return value;
	}
	
	public String getClientSecret()
	{
		return _clientSecret;
	}

	public AuthenticationTwoLeggedOAuth()
	{
	}

	/**
	 *  Create an instance and setting the client ID and secret.
	 */
	public AuthenticationTwoLeggedOAuth(String clientId, String clientSecret)
	{
		setClientId(clientId);
		setClientSecret(clientSecret);
	}

	/**
	 * Constructor from saved JSON
	 * @hide
	 */
	public AuthenticationTwoLeggedOAuth(HashMap json)
	{
		// Base properties are loaded first, then the client id and secret are read from their own
		// keys.
		super(json);
		setClientId(JsonUtility.loadString(json, CLIENT_ID));
		setClientSecret(JsonUtility.loadString(json, CLIENT_SECRET));
	}

	/**
	 * @hide
	 */
	@Override
	public HashMap toJson()
	{
		// The client id and secret are added on top of the map built by the base class.
		HashMap d = super.toJson();
		JsonUtility.saveObject(d, CLIENT_ID, getClientId());
		JsonUtility.saveObject(d, CLIENT_SECRET, getClientSecret());
		return d;
	}

	@Override
	protected String getJsonType()
	{
		return TYPE;
	}

}
