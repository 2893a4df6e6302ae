package com.lorvotor.controls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sets the parameter values of an execution. A list value sends one ParameterValue per item
 * (multi-value parameters), a null value sends the parameter without a value. Dates come
 * formatted by the caller as month/day/year, so the parameter language is en-us. The success
 * block gets an SSRSSetExecutionParametersResponse.
 */
public class SSRSSetExecutionParametersRequest extends SSRSRequestBase {
	private String _executionId;
	private HashMap _reportParameters = new HashMap();

	public SSRSSetExecutionParametersRequest(String key, String baseUrl, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, executionUrl(baseUrl), user, password, domain, success, error);
	}

	public String setExecutionId(String value) {
		_executionId = value;
		return value;
	}

	public String setReportUrl(String value) {
		return value;
	}

	/**
	 * Parameter values by name, to be filled before the request runs.
	 */
	public HashMap getReportParameters() {
		return _reportParameters;
	}

	@Override
	protected String resolveSoapAction() {
		return NS_2005 + "/SetExecutionParameters";
	}

	@Override
	protected String buildEnvelope() {
		StringBuilder values = new StringBuilder();
		for (Iterator it = _reportParameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			if (entry.getValue() instanceof List) {
				for (Object item : (List)entry.getValue())
					appendValue(values, entry.getKey(), item);
			} else {
				appendValue(values, entry.getKey(), entry.getValue());
			}
		}
		return envelope(executionHeader(_executionId), "<SetExecutionParameters xmlns=\"" + NS_2005 + "\"><Parameters>" + values
			+ "</Parameters><ParameterLanguage>en-us</ParameterLanguage></SetExecutionParameters>");
	}

	private static void appendValue(StringBuilder sb, Object name, Object value) {
		sb.append("<ParameterValue><Name>").append(escape(name)).append("</Name>");
		if (value != null)
			sb.append("<Value>").append(escape(value)).append("</Value>");
		sb.append("</ParameterValue>");
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		return new SSRSSetExecutionParametersResponse(SSRSReportParameter.parseParameters(parseXml(xml)));
	}
}
