package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

/**
 * Google Ads customers request implementation
 */
public class GoogleAdsCustomersRequest extends GoogleAdsRequestBase
{
	/**
	 * Create new instance of the request.
	 * @param token 
	 * 					the token state
	 * @param success 
	 * 					success delegate
	 * @param error
	 *                  error delegate
	 */
	public GoogleAdsCustomersRequest (TokenState token, RequestSuccessBlock success, RequestErrorBlock error)
	{
		// Takes no customer id: the listing covers the customers the token can access.
		super("GoogleAdsCustomers", token, success, error);
	}
	
	/**
	 * The action used by this request.
	 * 
	 * @return action
	 */
	@Override
	public String resolveAction()
	{
		// Google Ads API method that lists customers accessible to the authenticated user.
		return "customers:listAccessibleCustomers";
	}
}
