package com.lorvotor.controls;

import java.util.HashMap;

/**
 * The user's products (/products/mine) in a format: "json" gives a CPJSONObject keyed by product
 * id, "csv" the text.
 */
public class AppFiguresProductsRequest extends AppFiguresRequestBase {
	private String _format;

	public AppFiguresProductsRequest(String key, TokenObject token, String format, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, success, error);
		_format = format;
	}

	@Override
	public String resolveAction() {
		return "/products/mine";
	}

	@Override
	public HashMap resolveParams() {
		HashMap params = super.resolveParams();
		params.put("format", _format);
		return params;
	}

	@Override
	public SessionResponseType resolveResponseType() {
		return "json".equals(_format) ? SessionResponseType.JSON : SessionResponseType.STRING;
	}
}
