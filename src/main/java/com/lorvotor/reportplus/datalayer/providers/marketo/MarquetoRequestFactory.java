/*
 * Supplies OAuth keys and refresh requests for Marketo connections. The constructor stores the
 * client id and secret in one OAuthKeys, which resolveKeys returns for any provider type.
 */
package com.lorvotor.reportplus.datalayer.providers.marketo;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.IRequest;
import com.lorvotor.controls.IRequestFactory;
import com.lorvotor.controls.OAuthKeys;
import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.OAuthRefreshTokenRequest;
import com.lorvotor.controls.OAuthTokenStateCallback;
import com.lorvotor.controls.TokenState;

public class MarquetoRequestFactory implements IRequestFactory {

	OAuthKeys _keys;
	
	public MarquetoRequestFactory(String clientId, String clientSecret) {
		// Only the client id and secret are set; the other three key values are null.
		this._keys = new OAuthKeys(clientId, clientSecret, null, null, null);
	}
	
	/**
	 * The elevated flag is not used; each refresh is a plain OAuthRefreshTokenRequest keyed
	 * "refresh".
	 */
	@Override
	public IRequest createRefreshRequest(TokenState tokenState, OAuthProvider provider, OAuthTokenStateCallback callback, boolean elevated) {
		return new OAuthRefreshTokenRequest("refresh", tokenState, provider, null, callback);
	}

	@Override
	public OAuthKeys resolveKeys(CloudProviderType cloudProviderType) {
		return this._keys;
	}

}
