/*
 * Single Google Ads search call built on GoogleAdsRequestBase, registered under the
 * GoogleAdsSearch key. It posts to the given customer's search action, with the query wrapped in a
 * JSON object under the key query.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.TokenState;

public class GoogleAdsSearchRequest extends GoogleAdsRequestBase
{
	private String _customerId;
	private String _query;
	
	public GoogleAdsSearchRequest(TokenState token, String customerId, String query, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super("GoogleAdsSearch", token, success, error);
		
		_customerId = customerId;
		_query = query;
	}
	
	public String resolveAction()
	{
		return "customers/" + _customerId + "/googleAds:search";
	}
	
	public SessionHTTPMethod resolveHTTPMethod()
	{
		return SessionHTTPMethod.POST;
	}
	
	/**
	 * Example: the query SELECT campaign.id FROM campaign is sent as an object holding that string
	 * under query.
	 */
	public String resolvePostContent()
	{
		CPJSONObject request = new CPJSONObject();
		request.setValueForKey("query", _query);
		
		return request.convertToString();
	}
}
