/*
 * Supplies the LinkedIn token endpoint and a request for the signed-in member's profile built on
 * the shared OAuth request base.
 */
package com.lorvotor.controls;

public class LinkedInOAuthProvider extends OAuthProvider {
	public LinkedInOAuthProvider(String contextId) {
		super(contextId, null);
	}

	public String getTokenURL() {
		return "https://www.linkedin.com/oauth/v2/accessToken";
	}

	/**
	 * Both overloads delegate to the inherited accountIdOf.
	 */
	public static String accountId(TokenState tokenState) {
		return accountIdOf(tokenState);
	}

	public static String accountId(String tokenStateJSON) {
		return accountIdOf(tokenStateJSON);
	}

	/**
	 * A request for the profile of the signed-in member; success gets it as a CPJSONObject.
	 */
	public static IRequest retrieveUserDataRequest(final String contextId, TokenState tokenState, RequestSuccessBlock success, RequestErrorBlock error) {
		// The overrides fix base URL, action and provider; "linkedinUserData" and the other
		// arguments go to OAuthRequestBase unchanged.
		return new OAuthRequestBase(contextId, "linkedinUserData", tokenState, success, error) {
			@Override
			public String resolveBaseURL() {
				return "https://api.linkedin.com/v2/";
			}

			@Override
			public String resolveAction() {
				return "me";
			}

			@Override
			protected OAuthProvider resolveProvider(String contextId, TokenState token) {
				return new LinkedInOAuthProvider(contextId);
			}
		};
	}
}
