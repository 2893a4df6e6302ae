/*
 * Holds an OAuth token state as authentication info and round-trips it through a JSON map.
 * fromOAuthProvider copies a provider's token state and account id, then each additional auth
 * property as a string property. The HashMap constructor restores the base fields and, when a
 * "Token" entry exists, the token state. toJson adds that entry only when a token state is set;
 * the separate _token string is not written to JSON.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.ProviderOAuthBase;
import com.lorvotor.controls.TokenState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  Represents authentication based on an oauth token.
 **/
public class AuthenticationToken extends AuthenticationInfo
{
	public static String TYPE = "token";

	public static String TOKEN_ATTR = "Token";

	private String _token;
	
    public String setToken(String value)
	{
		_token = value;
		return value;
	}
	
	public String getToken()
	{
		return _token;
	}
	
	private TokenState _tokenState;
	
    public TokenState setTokenState(TokenState value)
	{
		_tokenState = value;
		return value;
	}
	
	public TokenState getTokenState()
	{
		return _tokenState;
	}
	
    public static AuthenticationToken fromOAuthProvider(ProviderOAuthBase oauthProvider)
	{
		AuthenticationToken authToken = new AuthenticationToken();
		authToken.setTokenState(oauthProvider.getTokenState());
		authToken.setProperty("Id", oauthProvider.getAccountId());
		authToken.setProperty("Name", oauthProvider.getAccountId());

		CPJSONObject additionalProps = oauthProvider.getAdditionalAuthProperties();
		ArrayList keys = additionalProps.getKeys();
		// A provider with no additional keys leaves only Id and Name set.
		if (keys != null)
		{
			for (int i = 0; i < keys.size(); i++)
			{
				String key = (String)keys.get(i);
				authToken.setProperty(key, additionalProps.resolveStringForKey(key));
			}
		}

		return authToken;
	}
	
	public AuthenticationToken()
	{
	}
	
	/**
	 * Constructor from saved JSON
	 * @hide
	 */
	public AuthenticationToken(HashMap json)
	{
		super(json);
		Object token = JsonUtility.loadObject(json, TOKEN_ATTR);
		if (token != null)
		{
			// The saved entry is a raw map, so it is wrapped in a CPJSONObject before TokenState
			// parses it.
			setTokenState(TokenState.loadFromJSON(new CPJSONObject((HashMap)token)));
		}
	}
	
	/**
	 * @hide
	 */
	@Override
	public HashMap toJson()
	{
		HashMap json = super.toJson();
		if (getTokenState() != null)
		{
			json.put(TOKEN_ATTR, getTokenState().getJSON().getJSONObject());
		}
		return json;
	}
	
	@Override
	protected String getJsonType()
	{
		return TYPE;
	}
}
