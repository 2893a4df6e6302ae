package com.lorvotor.controls;

import org.w3c.dom.Document;

/**
 * Opens an execution of a report (LoadReport for a 2005 server, else LoadReport2); the success
 * block gets an SSRSLoadReportResponse.
 */
public class SSRSLoadReportRequest extends SSRSRequestBase {
	private boolean _is2005;
	private String _reportUrl;

	public SSRSLoadReportRequest(String key, String baseUrl, String user, String password, String domain, boolean is2005, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, executionUrl(baseUrl), user, password, domain, success, error);
		_is2005 = is2005;
	}

	/**
	 * The catalog path of the report.
	 */
	public String setReportUrl(String value) {
		_reportUrl = value;
		return value;
	}

	private String method() {
		return _is2005 ? "LoadReport" : "LoadReport2";
	}

	@Override
	protected String resolveSoapAction() {
		return NS_2005 + "/" + method();
	}

	@Override
	protected String buildEnvelope() {
		return envelope(null, "<" + method() + " xmlns=\"" + NS_2005 + "\"><Report>" + escape(_reportUrl) + "</Report></" + method() + ">");
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		Document document = parseXml(xml);
		return new SSRSLoadReportResponse(firstText(document, "ExecutionID"), SSRSReportParameter.parseParameters(document));
	}
}
