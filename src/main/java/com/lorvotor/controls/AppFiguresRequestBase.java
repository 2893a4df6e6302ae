package com.lorvotor.controls;

/**
 * A call to the Appfigures API (v2) with the account's OAuth token. Answers asked as csv or tsv
 * go to the success block as text, others as JSON.
 */
abstract class AppFiguresRequestBase extends OAuthRequestBase {
	AppFiguresRequestBase(String key, TokenObject token, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, tokenState(token), success, error);
	}

	private static TokenState tokenState(TokenObject token) {
		TokenState state = new TokenState();
		state.setToken(token);
		return state;
	}

	@Override
	public String resolveBaseURL() {
		return "https://api.appfigures.com/v2";
	}
}
