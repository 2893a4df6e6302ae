/*
 * Supplies the settings that the Analytics requests share: the v3 base URL, a Google OAuth
 * provider built from the token, and an optional quotaUser parameter added to the inherited
 * parameters. Subclasses override resolveAction to name the resource and processJSONResponse to
 * reshape the reply, which is returned unchanged by default.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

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
	
	private String setQuotaUser(String value)
	{
		this._quotaUser = value;
		return value;
	}
	public String getQuotaUser()
	{
		return this._quotaUser;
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
		HashMap p = super.resolveParams();
		
		// quotaUser is added only when it is set. A null value leaves the parameters from the
		// parent untouched.
		if(this.getQuotaUser() != null)
		{
			p.put("quotaUser", this.getQuotaUser());
		}
		
		return p;
	}
	
	public Object processJSONResponse(CPJSONObject response)
	{
		return response;
	}
}
