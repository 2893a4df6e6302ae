/*
 * Gives OAuth the Salesforce login token address; the base constructor gets null as its second
 * argument.
 */
package com.lorvotor.controls;

public class SalesForceOAuthProvider extends OAuthProvider {
	public SalesForceOAuthProvider(String contextId) {
		super(contextId, null);
	}

	public String getTokenURL() {
		return "https://login.salesforce.com/services/oauth2/token";
	}
}
