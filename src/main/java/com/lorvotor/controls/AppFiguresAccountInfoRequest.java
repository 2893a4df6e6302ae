package com.lorvotor.controls;

/**
 * The API root, which describes the signed-in user; the success block gets it as a CPJSONObject.
 */
public class AppFiguresAccountInfoRequest extends AppFiguresRequestBase {
	public AppFiguresAccountInfoRequest(String key, TokenObject token, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, success, error);
	}

	@Override
	public String resolveAction() {
		return "/";
	}
}
