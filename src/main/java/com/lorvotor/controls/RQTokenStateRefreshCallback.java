package com.lorvotor.controls;

/**
 * Passes the outcome of a token refresh to a pair of blocks.
 */
public class RQTokenStateRefreshCallback implements OAuthTokenStateCallback {
	private TokenRecievedBlock _success;
	private CloudErrorBlock _error;

	public RQTokenStateRefreshCallback(TokenRecievedBlock success, CloudErrorBlock error) {
		_success = success;
		_error = error;
	}

	public void tokenStateRefreshed(TokenState tokenState) {
		if (_success != null)
			_success.invoke(tokenState);
	}

	public void tokenStateRefreshFailed(CloudError error) {
		if (_error != null)
			_error.invoke(error);
	}
}
