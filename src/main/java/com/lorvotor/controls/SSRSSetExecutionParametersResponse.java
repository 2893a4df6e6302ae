package com.lorvotor.controls;

import java.util.ArrayList;

/**
 * What SetExecutionParameters answers: the report's parameters with the valid values that follow
 * from the values set.
 */
public class SSRSSetExecutionParametersResponse {
	private ArrayList _reportParameters;

	SSRSSetExecutionParametersResponse(ArrayList reportParameters) {
		_reportParameters = reportParameters;
	}

	/**
	 * SSRSReportParameter items.
	 */
	public ArrayList getReportParameters() {
		return _reportParameters;
	}
}
