/*
 * Requests the profiles under one web property of one account, building the path from both ids.
 */
package com.lorvotor;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

public class GoogleAnalyticsViewsRequest extends GoogleAnalyticsRequestBase
{
	String _accId;
	String _profileId;

	public GoogleAnalyticsViewsRequest(String contextId, String key, TokenState token, String accId, String profileId, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super(contextId, key, token, quotaUser, success, error);
		this._accId = accId;
		this._profileId = profileId;
	}

	public String resolveAction()
	{
		// For example, account 12 and id 34 give management/accounts/12/webproperties/34/profiles;
		// a null id is written as the text null.
		return "management/accounts/" + this._accId + "/webproperties/" + this._profileId + "/profiles";
	}
}
