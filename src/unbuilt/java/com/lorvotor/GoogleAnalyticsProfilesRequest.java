package com.lorvotor;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

public class GoogleAnalyticsProfilesRequest extends GoogleAnalyticsRequestBase
{
	String _accId;

	public GoogleAnalyticsProfilesRequest(String contextId, String key, TokenState token, String accId, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super(contextId, key, token, quotaUser, success, error);
		this._accId = accId;
	}

	public String resolveAction()
	{
		// A null or empty account id lists profiles across all accounts and web properties; any
		// other id lists the profiles of that account's web properties.
		if (this._accId == null || this._accId.equals(""))
		{
			return "management/accounts/~all/webproperties/~all/profiles";
		}
		else
		{
			return "management/accounts/" + this._accId + "/webproperties/~all/profiles";
		}
	}
}
