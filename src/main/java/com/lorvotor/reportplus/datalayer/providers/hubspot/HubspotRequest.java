/*
 * Specializes the JSON request base for Hubspot: each request uses the JSON session content type,
 * targets the fixed Hubspot API base URL, and authenticates through a Hubspot OAuth provider built
 * from the token state's provider keys.
 */
package com.lorvotor.reportplus.datalayer.providers.hubspot;

import com.lorvotor.controls.HubspotOAuthProvider;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionContentType;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.providers.json.JSONRequestBase;

/**
 * The HubspotRequest request object.
 *
 */
public class HubspotRequest extends JSONRequestBase {
	/**
	 * A new provider is built on each call, for the given context id.
	 */
	protected OAuthProvider resolveProvider(String contextId, TokenState state) {
		return new HubspotOAuthProvider(contextId, state.getProviderKeys());
	}
	
	public SessionContentType resolveContentType() {
		return SessionContentType.JSON;
	}
	
	public String resolveBaseURL() {
		return "https://api.hubapi.com/";
	}
	
	public HubspotRequest(String endPoint, TokenState state, RequestSuccessBlock success, RequestErrorBlock error) {
		super(endPoint, state, success, error);
	}
}
