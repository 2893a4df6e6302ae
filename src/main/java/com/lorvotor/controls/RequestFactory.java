package com.lorvotor.controls;

/**
 * The request factory of the token states made from the host's credentials: a refresh posts to
 * the provider's token address, with the client keys the host gives in the system properties
 * oauth.TYPE.clientId and oauth.TYPE.clientSecret (TYPE the cloud provider type, e.g. BIG_QUERY).
 */
public class RequestFactory implements IRequestFactory {
	public IRequest createRefreshRequest(TokenState tokenState, OAuthProvider provider, OAuthTokenStateCallback callback, boolean elevated) {
		return new OAuthRefreshTokenRequest("refresh", tokenState, provider, null, callback);
	}

	/**
	 * Null for a token state of no known provider type.
	 */
	public OAuthKeys resolveKeys(CloudProviderType cloudProviderType) {
		if (cloudProviderType == null)
			return null;
		String prefix = "oauth." + cloudProviderType.name() + ".";
		return new OAuthKeys(System.getProperty(prefix + "clientId"), System.getProperty(prefix + "clientSecret"), null, null, null);
	}
}
