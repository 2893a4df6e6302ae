package com.lorvotor.controls;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders an execution in a format (CSV, PDF...). The answer's Result is base64; the success
 * block gets a Result element whose text is the decoded content, which the caller writes to its
 * file.
 */
public class SSRSRenderRequest extends SSRSRequestBase {
	private String _executionId;
	private String _renderFileName;
	private String _renderFormat;

	public SSRSRenderRequest(String key, String baseUrl, String user, String password, String domain, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, executionUrl(baseUrl), user, password, domain, success, error);
	}

	public String setExecutionId(String value) {
		_executionId = value;
		return value;
	}

	/**
	 * Kept with the request; the service names no file.
	 */
	public String setRenderFileName(String value) {
		_renderFileName = value;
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
		byte[] content = Base64.getMimeDecoder().decode(result != null ? result : "");
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = document.createElement("Result");
		element.setTextContent(new String(content, StandardCharsets.UTF_8));
		document.appendChild(element);
		return new NativeXmlElementProxy(element);
	}
}
