/*
 * Base for OAuth requests to the Google Analytics v3 API. It fixes the base URL, builds a Google
 * OAuth provider from the token state, and adds an optional quotaUser parameter to the inherited
 * parameters. Subclasses override resolveAction to name the resource path and processJSONResponse
 * to shape the result.
 */
package com.lorvotor;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.GoogleOAuthProvider;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.OAuthRequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

import java.util.HashMap;

public class GoogleAnalyticsRequestBase extends OAuthRequestBase
{
	private String _quotaUser;
	/**
	 * Private, so the quota user is set only by the constructor.
	 */
	private String setQuotaUser(String value)
	{
		_quotaUser = value;
		return value;
	}

	public String getQuotaUser()
	{
		return _quotaUser;
	}

	public GoogleAnalyticsRequestBase(String contextId, String key, TokenState token, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super(contextId, key, token, success, error);
		this.setQuotaUser(quotaUser);
	}

	public String resolveBaseURL()
	{
		return "https://www.googleapis.com/analytics/v3/";
	}

	public String resolveAction()
	{
		return "";
	}

	protected OAuthProvider resolveProvider(String contextId, TokenState token)
	{
		return new GoogleOAuthProvider(contextId, token.getProviderKeys(), token.getProvider());
	}

	@Override
	public HashMap resolveParams()
	{
		// quotaUser is added only when non-null; for example, a quota user of u1 adds the key
		// quotaUser with value u1, while null leaves the inherited map untouched.
		HashMap p = super.resolveParams();
		if (this.getQuotaUser() != null)
		{
			p.put("quotaUser", this.getQuotaUser());
		}

		return p;
	}

	/**
	 * The raw JSON response is returned unchanged unless a subclass overrides this.
	 */
	public Object processJSONResponse(CPJSONObject response)
	{
		return response;
	}
}
