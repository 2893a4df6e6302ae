package com.lorvotor.controls;

/**
 * Requests of the QuickBooks Online accounting API.
 */
public class QuickBooksRequests {
	/**
	 * Name of the query parameter that carries the query text.
	 */
	public static final String QUERY = "query";

	/**
	 * A builder addressed to the company (realm) of the API for the current environment, with the
	 * account's token; paths are appended to it, e.g. "query".
	 */
	public static HttpRequestBuilder builderForRealm(String contextId, TokenState tokenState, String realmId) {
		boolean sandbox = QuickBooksOAuthProvider.environmentSandbox.equals(QuickBooksOAuthProvider.getEnvironment());
		return HttpRequestBuilder.create(new QuickBooksOAuthProvider(contextId), tokenState)
			.setURL(QuickBooksOAuthProvider.getBaseUrl(sandbox) + "v3/company/" + NativeStringUtility.encodeURIPathSegment(realmId) + "/");
	}
}
