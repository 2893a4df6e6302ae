package com.lorvotor.controls;

/**
 * Writes XML text element by element; content is escaped, attributes are written as given.
 */
public class SalesForceMarketingCloudXmlBuilder {
	private StringBuilder _xml = new StringBuilder();

	public SalesForceMarketingCloudXmlBuilder openNode(String name) {
		_xml.append('<').append(name).append('>');
		return this;
	}

	/**
	 * attributes is the attribute text of the start tag, e.g. "xsi:type=\"ns1:SimpleFilterPart\"".
	 */
	public SalesForceMarketingCloudXmlBuilder openNode(String name, String attributes) {
		_xml.append('<').append(name);
		if (attributes != null && attributes.length() > 0)
			_xml.append(' ').append(attributes);
		_xml.append('>');
		return this;
	}

	public SalesForceMarketingCloudXmlBuilder addContent(String content) {
		_xml.append(SoapRequestBase.escape(content));
		return this;
	}

	public SalesForceMarketingCloudXmlBuilder closeNode(String name) {
		_xml.append("</").append(name).append('>');
		return this;
	}

	public String getString() {
		return _xml.toString();
	}
}
