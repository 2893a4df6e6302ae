/*
 * Requests the segment list from the management/segments path. Unlike the base class, it returns
 * only the items list of the JSON response instead of the whole response object.
 */
package com.lorvotor;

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

	@Override
	public String resolveAction()
	{
		return "management/segments";
	}

	@Override
	public Object processJSONResponse(CPJSONObject response)
	{
		// The items entry is cast unchecked to an ArrayList, so the response's items value must be
		// a list.
		ArrayList<Object> items = (ArrayList<Object>)response.getJSONObject().get("items");
		return items;
	}
}
