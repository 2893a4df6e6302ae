/*
 * Base request for Google Ads REST calls on top of OAuthRequestBase. It fixes the service root, a
 * JSON content type, a Google OAuth provider and the developer-token header, and hands back the
 * parsed JSON response unchanged. Subclasses such as GoogleAdsSearchRequest supply the action
 * path, method and body.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.GoogleOAuthProvider;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionContentType;
import com.lorvotor.controls.TokenState;

import java.util.HashMap;

public class GoogleAdsRequestBase extends OAuthRequestBase
{
	public static String BASE_URL = "https://googleads.googleapis.com/v20/";
	public static String DEVELOPER_TOKEN = "YOUR_DEVELOPER_TOKEN";
	
	public GoogleAdsRequestBase(String key, TokenState token, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super(key, token, success, error);
	}
	
	public String resolveBaseURL()
	{
		return BASE_URL;
	}

	/**
	 * Empty, so the request targets the service root; subclasses return the path under it.
	 */
	public String resolveAction()
	{
		return "";
	}
	
	public SessionContentType resolveContentType()
	{
		return SessionContentType.JSON;
	}
	
	protected OAuthProvider resolveProvider(String contextId, TokenState token)
	{
		return new GoogleOAuthProvider(contextId, token.getProviderKeys(), token.getProvider());
	}
	
	/**
	 * Keeps whatever headers the parent adds and creates a map when it returns none, so the
	 * developer-token header is always included.
	 */
	public HashMap resolveAdditionalHeaderFields()
	{
		HashMap headers = super.resolveAdditionalHeaderFields();
		if(headers == null)
			headers = new HashMap();
			
		headers.put("developer-token", DEVELOPER_TOKEN);
		
		return headers;
	}
	
	public Object processJSONResponse(CPJSONObject response)
	{
		return response;
	}
}
