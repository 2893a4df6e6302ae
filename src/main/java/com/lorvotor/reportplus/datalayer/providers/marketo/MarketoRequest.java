/*
 * Marketo JSON request that takes its base URL from the MarketoOAuthProvider given at construction
 * and authorizes through that same provider.
 */
package com.lorvotor.reportplus.datalayer.providers.marketo;

import com.lorvotor.controls.OAuthProvider;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.providers.json.JSONRequestBase;

public class MarketoRequest extends JSONRequestBase {

	protected MarketoOAuthProvider marketoProvider;

	public MarketoRequest(String key, MarketoOAuthProvider marketoProvider, TokenState token, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, success, error);
		this.marketoProvider = marketoProvider;
	}

	public String resolveBaseURL() {
		return marketoProvider.getBaseUrl();
	}

	/**
	 * contextId and token are ignored, so every call returns the provider passed to the
	 * constructor.
	 */
	protected OAuthProvider resolveProvider(String contextId, TokenState token) {
		return this.marketoProvider;
	}
}
