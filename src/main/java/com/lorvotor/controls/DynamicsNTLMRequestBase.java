package com.lorvotor.controls;

/**
 * A call of an on-premises organization's service with Windows (NTLM) credentials, naming the
 * organization (and its ticket when there is one) in the CrmAuthenticationToken header; the
 * success block gets the answer text.
 */
abstract class DynamicsNTLMRequestBase extends SoapRequestBase {
	private String _organization;
	private String _crmTicket;

	DynamicsNTLMRequestBase(String key, String url, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, url, new RQCredentials(user, password, domain), success, error);
	}

	public String setOrganization(String value) {
		_organization = value;
		return value;
	}

	public String setCrmTicket(String value) {
		_crmTicket = value;
		return value;
	}

	protected String authenticatedEnvelope(String body) {
		return envelope(DynamicsNTLMSoapBodies.authenticationHeader(_organization, _crmTicket), body);
	}

	@Override
	protected Object parseResponse(String xml) {
		return xml;
	}
}
