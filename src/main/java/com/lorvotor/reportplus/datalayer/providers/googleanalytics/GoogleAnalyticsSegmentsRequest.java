/*
 * Requests the list of segments, which needs no account or profile id, and returns only the items
 * list from the reply.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

import java.util.ArrayList;

public class GoogleAnalyticsSegmentsRequest extends GoogleAnalyticsRequestBase
{
	public GoogleAnalyticsSegmentsRequest(String contextId, String key, TokenState token, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super(contextId, key, token, quotaUser, success, error);
	}
	
	public String resolveAction()
	{
		return "management/segments";
	}
	
	@SuppressWarnings("unchecked")
	public Object processJSONResponse(CPJSONObject response)
	{
		// The "items" entry is cast to ArrayList and returned as the whole result; the other reply
		// fields are dropped.
		ArrayList items = (ArrayList) response.getJSONObject().get("items");
		return items;
	}
}
