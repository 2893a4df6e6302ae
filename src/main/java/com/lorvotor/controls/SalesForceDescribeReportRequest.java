package com.lorvotor.controls;

/**
 * Describes a report of the Reports and Dashboards API; the success block gets the answer
 * (reportMetadata, reportExtendedMetadata, reportTypeMetadata) as a CPJSONObject.
 */
public class SalesForceDescribeReportRequest extends SalesForceRequestBase {
	private String _reportId;

	public SalesForceDescribeReportRequest(String key, TokenState token, String baseUrl, String reportId, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, token, baseUrl, success, error);
		_reportId = reportId;
	}

	@Override
	public String resolveAction() {
		return "/analytics/reports/" + NativeStringUtility.encodeURIPathSegment(_reportId) + "/describe";
	}
}
