package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;

/**
 * Google Ads customer info request implementation
 */
public class GoogleAdsCustomerInfoRequest extends GoogleAdsRequestBase
{
	/**
	 * Inserted verbatim into the action path.
	 */
	private String _customerId;
	/**
	 * Create new instance of the request.
	 * @param token 
	 * 					the token state
	 * @param customerId
	 * 					  	the ID of the customer
	 * @param success 
	 * 					success delegate
	 * @param error
	 *                  error delegate
	 */
	public GoogleAdsCustomerInfoRequest (TokenState token, String customerId, RequestSuccessBlock success, RequestErrorBlock error)
	{
		super("GoogleAdsCustomerInfo", token, success, error);
		_customerId = customerId;
	}
	
	/**
	 * The action used by this request.
	 * 
	 * @return action
	 */
	@Override
	public String resolveAction()
	{
		// For id "123" the action is "customers/123"; the id is not encoded, and a null id yields
		// "customers/null".
		return "customers/" + _customerId;
	}
	
}
