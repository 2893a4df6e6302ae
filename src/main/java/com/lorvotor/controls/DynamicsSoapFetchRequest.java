package com.lorvotor.controls;

/**
 * RetrieveMultiple of an online organization with a fetch query (FetchExpression) or, when told
 * so, a serialized QueryExpression. The success block gets the answer text.
 */
public class DynamicsSoapFetchRequest extends DynamicsSoapRequestBase {
	private String _queryXml;
	private boolean _useQueryExpression;

	public DynamicsSoapFetchRequest(String key, DynamicsSoapAuthorization authorization, String baseUrl, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, authorization, baseUrl, success, error);
	}

	public String setQueryXml(String value) {
		_queryXml = value;
		return value;
	}

	public boolean setUseQueryExpression(boolean value) {
		_useQueryExpression = value;
		return value;
	}

	@Override
	protected String buildEnvelope() {
		String query = _useQueryExpression
			? "<b:value i:type=\"a:QueryExpression\">" + _queryXml + "</b:value>"
			: "<b:value i:type=\"a:FetchExpression\"><a:Query>" + escape(_queryXml) + "</a:Query></b:value>";
		return DynamicsSoapBodies.execute(getAuthorization(), resolveURL(), "RetrieveMultiple",
			"<a:KeyValuePairOfstringanyType><b:key>Query</b:key>" + query + "</a:KeyValuePairOfstringanyType>");
	}
}
