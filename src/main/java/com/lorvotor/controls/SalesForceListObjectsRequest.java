package com.lorvotor.controls;

/**
 * Describes the org's objects (sobjects); the success block gets the list of object
 * descriptions, each a map with name, label, labelPlural, queryable, deprecatedAndHidden...
 */
public class SalesForceListObjectsRequest extends SalesForceRequestBase {
	public SalesForceListObjectsRequest(String key, TokenState token, String baseUrl, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, baseUrl, success, error);
	}

	@Override
	public String resolveAction() {
		return "/sobjects";
	}

	@Override
	public Object processJSONResponse(CPJSONObject response) {
		return response.resolveListForKey("sobjects");
	}
}
