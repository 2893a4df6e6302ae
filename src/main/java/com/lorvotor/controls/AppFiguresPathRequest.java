package com.lorvotor.controls;

/**
 * A path of the API with its query (e.g. "/reports/sales/?format=csv"); the answer is text unless
 * the query asks for format=json, then a CPJSONObject.
 */
public class AppFiguresPathRequest extends AppFiguresRequestBase {
	private String _path;

	public AppFiguresPathRequest(String key, TokenObject token, String path, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, success, error);
		_path = path;
	}

	@Override
	public String resolveAction() {
		return _path;
	}

	@Override
	public SessionResponseType resolveResponseType() {
		return _path != null && _path.contains("format=json") ? SessionResponseType.JSON : SessionResponseType.STRING;
	}
}
