/*
 * Requests the profile list, either for one account or across all accounts. It uses the base
 * class's URL, parameters and response handling.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

public class GoogleAnalyticsProfilesRequest extends GoogleAnalyticsRequestBase
{
	String _accId;
	
	public GoogleAnalyticsProfilesRequest(String contextId, String key, TokenState token, String accId, String quotaUser, RequestSuccessBlock success, 
			RequestErrorBlock error)
	{
		super(contextId, key, token, quotaUser, success, error);
		_accId = accId;
	}
	
	public String resolveAction()
	{
		String action = "";
		// A null or empty account id falls through to the "~all" account segment, so this path
		// never holds an empty account id.
		if(this._accId != null && !this._accId.equals(""))
		{
			// Example: "123" gives "management/accounts/123/webproperties/~all/profiles".
			action = "management/accounts/" + this._accId + "/webproperties/~all/profiles";
		}
		else
		{
			action = "management/accounts/~all/webproperties/~all/profiles";
		}
		return action;
	}

}
