package com.lorvotor.controls;

/**
 * Runs a fetch query on an on-premises organization (Fetch of the CrmService, whose FetchResult
 * holds the result set as text) or, when told so, a serialized QueryExpression
 * (RetrieveMultiple). The success block gets the answer text.
 */
public class DynamicsNTLMFetchRequest extends DynamicsNTLMRequestBase {
	private String _queryXml;
	private boolean _useQueryExpression;

	public DynamicsNTLMFetchRequest(String baseUrl, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super("fetch", DynamicsNTLMSoapBodies.crmServiceUrl(baseUrl), user, password, domain, success, error);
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
	protected String resolveSoapAction() {
		return DynamicsNTLMSoapBodies.WEB_SERVICES_NS + (_useQueryExpression ? "/RetrieveMultiple" : "/Fetch");
	}

	@Override
	protected String buildEnvelope() {
		String ns = DynamicsNTLMSoapBodies.WEB_SERVICES_NS;
		String body = _useQueryExpression
			? "<RetrieveMultiple xmlns=\"" + ns + "\"><query xsi:type=\"q1:QueryExpression\" xmlns:q1=\"http://schemas.microsoft.com/crm/2006/Query\">" + _queryXml + "</query></RetrieveMultiple>"
			: "<Fetch xmlns=\"" + ns + "\"><fetchXml>" + escape(_queryXml) + "</fetchXml></Fetch>";
		return authenticatedEnvelope(body);
	}
}
