package com.lorvotor.controls;

/**
 * A call to a report server: the management service (ReportService2010, or ReportService2005 for
 * a 2005 server) or the execution service (ReportExecution2005), under the server address.
 */
abstract class SSRSRequestBase extends SoapRequestBase {
	static final String NS_2005 = "http://schemas.microsoft.com/sqlserver/2005/06/30/reporting/reportingservices";
	static final String NS_2010 = "http://schemas.microsoft.com/sqlserver/reporting/2010/03/01/ReportServer";

	SSRSRequestBase(String key, String url, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, url, new RQCredentials(user, password, domain), success, error);
	}

	static String managementUrl(String baseUrl, boolean is2005) {
		return joinUrl(baseUrl, is2005 ? "/ReportService2005.asmx" : "/ReportService2010.asmx");
	}

	static String executionUrl(String baseUrl) {
		return joinUrl(baseUrl, "/ReportExecution2005.asmx");
	}

	static String executionHeader(String executionId) {
		return "<ExecutionHeader xmlns=\"" + NS_2005 + "\"><ExecutionID>" + escape(executionId) + "</ExecutionID></ExecutionHeader>";
	}
}
