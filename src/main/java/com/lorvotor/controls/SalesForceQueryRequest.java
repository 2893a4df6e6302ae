package com.lorvotor.controls;

import java.util.HashMap;

/**
 * Runs the SOQL query "SELECT fields FROM entity" followed by the statement as given (WHERE,
 * USING SCOPE, ORDER BY...) and LIMIT / OFFSET when set. The success block gets the answer
 * (records, totalSize, done) as a CPJSONObject.
 */
public class SalesForceQueryRequest extends SalesForceRequestBase {
	private String _query;

	public SalesForceQueryRequest(String key, TokenState token, String baseUrl, String selectFields, String entity, String statement, Integer limit, Integer offset, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, baseUrl, success, error);
		_query = "SELECT " + selectFields + " FROM " + entity
			+ (statement != null && statement.length() > 0 ? " " + statement : "")
			+ (limit != null ? " LIMIT " + limit : "")
			+ (offset != null ? " OFFSET " + offset : "");
	}

	@Override
	public String resolveAction() {
		return "/query";
	}

	@Override
	public HashMap resolveParams() {
		HashMap params = super.resolveParams();
		params.put("q", _query);
		return params;
	}
}
