/*
 * Requests the profiles under one web property of one account. The base class handles the URL,
 * parameters and reply.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

public class GoogleAnalyticsViewsRequest extends GoogleAnalyticsRequestBase
{
	String _accId;
	String _profileId;
	
	public GoogleAnalyticsViewsRequest(String contextId, String key, TokenState token, String accId, String profileId, String quotaUser, RequestSuccessBlock success, 
			RequestErrorBlock error)
	{
		super(contextId, key, token, quotaUser, success, error);
		_accId = accId;
		_profileId = profileId;
	}
	
	@Override
	public String resolveAction()
	{
		// The stored profile id fills the web property slot: ids "1" and "2" give
		// "management/accounts/1/webproperties/2/profiles".
		return "management/accounts/" + _accId + "/webproperties/" + _profileId + "/profiles";
	}

}
