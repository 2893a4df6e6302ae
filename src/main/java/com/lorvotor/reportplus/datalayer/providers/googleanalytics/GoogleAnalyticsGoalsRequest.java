/*
 * Requests the goals of one profile. It builds the path from the account, web property and profile
 * ids given at construction, and keeps only the items list from the JSON reply.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

import java.util.ArrayList;

public class GoogleAnalyticsGoalsRequest extends GoogleAnalyticsRequestBase
{

	String _accId;
	String _webPropertyId;
	String _profileId;
	
	
	public GoogleAnalyticsGoalsRequest(String contextId, String key, TokenState token, String accId, String webPropertyId, String profileId, String quotaUser, RequestSuccessBlock success, 
			RequestErrorBlock error)
	{
		super(contextId, key, token, quotaUser, success, error);
		_accId = accId;
		_webPropertyId = webPropertyId;
		_profileId = profileId;
	}
	
	@Override
	public String resolveAction()
	{
		// Example: ids "1", "2" and "3" give
		// "management/accounts/1/webproperties/2/profiles/3/goals".
		return "management/accounts/" + _accId + "/webproperties/" + _webPropertyId + "/profiles/" + _profileId + "/goals";
	}

	
	@Override
	public Object processJSONResponse(CPJSONObject response)
	{
		// Only the "items" entry of the reply is kept, cast to ArrayList; the rest of the response
		// is dropped.
		ArrayList items = (ArrayList) response.getJSONObject().get("items");
		return items;
	}
}
