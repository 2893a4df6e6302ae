package com.lorvotor.reportplus.datalayer.providers.marketo;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.OAuthKeys;
import com.lorvotor.controls.OAuthProvider;

public class MarketoOAuthProvider extends OAuthProvider {

	private String baseUrl;

	public MarketoOAuthProvider(String contextId, String baseUrl, OAuthKeys keys) {
		super(contextId, keys);
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		 return this.baseUrl;
	}

	public CloudProviderType getCloudProvider() {
		return CloudProviderType.MARKETO;
	}

	/**
	 * baseUrl is concatenated without a separator, so it must end with a slash. The token URL is
	 * the identity service's oauth/token.
	 */
	public String getAuthURL() {
		return this.baseUrl + "identity/";
	}

	public String getTokenURL() {
		return this.baseUrl + "identity/oauth/token";
	}

    /**
     * Always two-legged, so no user authorization step is expected.
     */
    public boolean isTwoLegged() {
        return true;
    }
}
