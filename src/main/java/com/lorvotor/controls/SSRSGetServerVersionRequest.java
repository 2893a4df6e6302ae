package com.lorvotor.controls;

/**
 * Reads the server version that every management answer carries in its ServerInfoHeader
 * (ReportServerVersionNumber, e.g. "2009.0100.1600.01"), from the cheap ListSecureMethods call.
 * The success block gets the version text, "" when the header is missing.
 */
public class SSRSGetServerVersionRequest extends SSRSRequestBase {
	private boolean _is2005;

	public SSRSGetServerVersionRequest(String key, String baseUrl, String user, String password, String domain, boolean is2005, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, managementUrl(baseUrl, is2005), user, password, domain, success, error);
		_is2005 = is2005;
	}

	@Override
	protected String resolveSoapAction() {
		return (_is2005 ? NS_2005 : NS_2010) + "/ListSecureMethods";
	}

	@Override
	protected String buildEnvelope() {
		return envelope(null, "<ListSecureMethods xmlns=\"" + (_is2005 ? NS_2005 : NS_2010) + "\"/>");
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		String version = firstText(parseXml(xml), "ReportServerVersionNumber");
		return version != null ? version.trim() : "";
	}
}
