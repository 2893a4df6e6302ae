/*
 * Makes token refresh requests for a token state and provider, and supplies a provider type's
 * OAuth keys.
 */
package com.lorvotor.controls;

public interface IRequestFactory {
	public abstract IRequest createRefreshRequest(TokenState tokenState, OAuthProvider provider, OAuthTokenStateCallback callback, boolean elevated);

	public abstract OAuthKeys resolveKeys(CloudProviderType cloudProviderType);
}
