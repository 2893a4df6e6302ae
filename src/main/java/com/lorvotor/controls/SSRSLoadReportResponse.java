package com.lorvotor.controls;

import java.util.ArrayList;

/**
 * What LoadReport answers: the id of the execution it opened and the report's parameters.
 */
public class SSRSLoadReportResponse {
	private String _executionId;
	private ArrayList _reportParameters;

	SSRSLoadReportResponse(String executionId, ArrayList reportParameters) {
		_executionId = executionId;
		_reportParameters = reportParameters;
	}

	public String getExecutionId() {
		return _executionId;
	}

	/**
	 * SSRSReportParameter items.
	 */
	public ArrayList getReportParameters() {
		return _reportParameters;
	}
}
