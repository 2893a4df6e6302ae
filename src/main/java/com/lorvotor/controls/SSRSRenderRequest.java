package com.lorvotor.controls;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders an execution in a format (CSV, PDF...). The success block gets the answer's Result
 * element, whose text is the base64 content, which the caller decodes into its file.
 */
public class SSRSRenderRequest extends SSRSRequestBase {
	private String _executionId;
	private String _renderFormat;

	public SSRSRenderRequest(String key, String baseUrl, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, executionUrl(baseUrl), user, password, domain, success, error);
	}

	public String setExecutionId(String value) {
		_executionId = value;
		return value;
	}

	/**
	 * The service names no file, so the name is not used.
	 */
	public String setRenderFileName(String value) {
		return value;
	}

	public String setRenderFormat(String value) {
		_renderFormat = value;
		return value;
	}

	@Override
	protected String resolveSoapAction() {
		return NS_2005 + "/Render";
	}

	@Override
	protected String buildEnvelope() {
		return envelope(executionHeader(_executionId), "<Render xmlns=\"" + NS_2005 + "\"><Format>" + escape(_renderFormat) + "</Format></Render>");
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		String result = firstText(parseXml(xml), "Result");
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = document.createElement("Result");
		element.setTextContent(result != null ? result : "");
		document.appendChild(element);
		return new NativeXmlElementProxy(element);
	}
}
