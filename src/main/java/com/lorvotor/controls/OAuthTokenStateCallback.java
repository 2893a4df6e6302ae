package com.lorvotor.controls;

/**
 * Told the outcome of a token refresh.
 */
public interface OAuthTokenStateCallback {
	public abstract void tokenStateRefreshed(TokenState tokenState);

	public abstract void tokenStateRefreshFailed(CloudError error);
}
