package com.lorvotor.controls;

/**
 * An OAuth provider whose addresses and keys are all given, as stored in the properties of an
 * AuthenticationToken under the *Key names.
 */
public class GenericOAuthProvider extends OAuthProvider {
	public static final String clientIdKey = "clientId";
	public static final String clientSecretKey = "clientSecret";
	public static final String authenticateUrlKey = "authenticateUrl";
	public static final String tokenUrlKey = "tokenUrl";
	public static final String logoutUrlKey = "logoutUrl";
	public static final String scopeKey = "scope";
	public static final String resourceKey = "resource";
	public static final String additionalParametersKey = "additionalParameters";
	public static final String redirectUriKey = "redirectUri";

	private String _tokenUrl;

	/**
	 * The sign-in addresses and parameters are for the sign-in step, which is not made here; a
	 * refresh needs only the token address and the keys.
	 */
	public GenericOAuthProvider(String contextId, String clientId, String clientSecret, String authenticateUrl, String tokenUrl, String logoutUrl,
		String scope, String resource, String additionalParameters, String redirectUri, CloudProviderType cloudProvider) {
		super(contextId, new OAuthKeys(clientId, clientSecret, redirectUri, scope, resource));
		_tokenUrl = tokenUrl;
	}

	public String getTokenURL() {
		return _tokenUrl;
	}
}
