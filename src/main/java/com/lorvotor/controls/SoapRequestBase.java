package com.lorvotor.controls;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A SOAP call: the envelope is posted to the service address, with the credentials answering an
 * NTLM or Basic challenge, and the answer goes to the success block as parseResponse makes it. A
 * fault comes back with an HTTP error status, so it reaches the error block with the fault XML as
 * message.
 */
abstract class SoapRequestBase extends SessionRequestBase {
	private final String _url;
	private final RQCredentials _credentials;

	SoapRequestBase(String key, String url, RQCredentials credentials, RequestSuccessBlock success, RequestErrorBlock error) {
		super(success, error);
		identifier = key;
		_url = url;
		_credentials = credentials;
	}

	/**
	 * SOAP 1.1 action header; null sends none (SOAP 1.2 carries its action in the envelope).
	 */
	protected abstract String resolveSoapAction();

	protected abstract String buildEnvelope();

	protected abstract Object parseResponse(String xml) throws Exception;

	@Override
	public String resolveURL() {
		return _url;
	}

	@Override
	public SessionHTTPMethod resolveHTTPMethod() {
		return SessionHTTPMethod.POST;
	}

	@Override
	public String resolvePostContent() {
		return buildEnvelope();
	}

	@Override
	protected String resolveContentTypeHeader() {
		return "text/xml; charset=utf-8";
	}

	@Override
	public HashMap resolveAdditionalHeaderFields() {
		HashMap headers = new HashMap();
		String action = resolveSoapAction();
		if (action != null)
			headers.put("SOAPAction", "\"" + action + "\"");
		return headers;
	}

	@Override
	public RQCredentials resolveCredentials() {
		return _credentials;
	}

	@Override
	protected void processResponse(InputStream in) throws Exception {
		notifySuccess(parseResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
	}

	/**
	 * The address without a trailing slash, followed by path.
	 */
	static String joinUrl(String baseUrl, String path) {
		String base = baseUrl != null ? baseUrl : "";
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + path;
	}

	/**
	 * A SOAP 1.1 envelope; header may be null.
	 */
	static String envelope(String header, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
			+ (header != null ? "<soap:Header>" + header + "</soap:Header>" : "")
			+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	static String escape(Object value) {
		if (value == null)
			return "";
		String text = value.toString();
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static Document parseXml(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Descendants of node with this local name, in any namespace, in document order.
	 */
	static ArrayList<Element> elements(Node node, String localName) {
		NodeList nodes = node instanceof Document ? ((Document)node).getElementsByTagNameNS("*", localName) : ((Element)node).getElementsByTagNameNS("*", localName);
		ArrayList<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element)nodes.item(i));
		return list;
	}

	/**
	 * Text of the first descendant with this local name, or null.
	 */
	static String firstText(Node node, String localName) {
		ArrayList<Element> found = elements(node, localName);
		return found.size() > 0 ? found.get(0).getTextContent() : null;
	}

	/**
	 * Direct children of element with this local name.
	 */
	static ArrayList<Element> children(Element element, String localName) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName()))
				list.add((Element)child);
		}
		return list;
	}

	static String childText(Element element, String localName) {
		ArrayList<Element> found = children(element, localName);
		return found.size() > 0 ? found.get(0).getTextContent() : null;
	}
}
