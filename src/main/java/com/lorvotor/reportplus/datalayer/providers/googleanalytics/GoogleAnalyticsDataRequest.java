/*
 * Sends a GoogleAnalyticsDataObject as the JSON body of a POST to the Reporting API v4 batchGet
 * action, passing the context, key, token, quota user and callbacks to the base request class.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionContentType;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.TokenState;

public class GoogleAnalyticsDataRequest extends GoogleAnalyticsRequestBase
{
	/* Properties */
	protected GoogleAnalyticsDataObject _dataObject;
	
	
	public GoogleAnalyticsDataRequest(String contextId, String key, TokenState token,
		GoogleAnalyticsDataObject dataObject, String quotaUser, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super(contextId, key, token, quotaUser, success, error);
		_dataObject = dataObject;
	}
	
	
	public SessionHTTPMethod resolveHTTPMethod()
	{
		return SessionHTTPMethod.POST;
	}
	
	
	public SessionContentType resolveContentType()
	{
		return SessionContentType.JSON;
	}
	
	
	public String resolvePostContent()
	{
		// The data object is serialized each time the body is resolved, so changes made to it
		// after construction are included.
		return _dataObject.dataObjectToJSON();
	}
	
	
	@Override
	public String resolveBaseURL()
	{
		return "https://analyticsreporting.googleapis.com/v4/";
	}
	
	
	@Override
	public String resolveAction()
	{
		return "reports:batchGet";
	}
	
}
