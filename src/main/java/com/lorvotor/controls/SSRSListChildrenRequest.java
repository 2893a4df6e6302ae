/*
 * Sends ListChildren to the 2005 or 2010 management address and turns the answer's CatalogItem
 * elements into SSRSCatalogItem objects. The path and recursive flag are set after construction
 * and read only when buildEnvelope runs, so they must be set before the request is sent.
 */
package com.lorvotor.controls;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ListChildren of the management service; the success block gets the SSRSCatalogItem list.
 */
public class SSRSListChildrenRequest extends SSRSRequestBase {
	private boolean _is2005;
	private String _path;
	private boolean _recursive;

	public SSRSListChildrenRequest(String key, String baseUrl, String user, String password, String domain, boolean is2005, RequestSuccessBlock success, RequestErrorBlock error) {
		super(key, managementUrl(baseUrl, is2005), user, password, domain, success, error);
		_is2005 = is2005;
	}

	/**
	 * The catalog path whose children are listed, such as a folder path.
	 */
	public String setPath(String value) {
		_path = value;
		return value;
	}

	public boolean setRecursive(boolean value) {
		_recursive = value;
		return value;
	}

	@Override
	protected String resolveSoapAction() {
		return (_is2005 ? NS_2005 : NS_2010) + "/ListChildren";
	}

	@Override
	protected String buildEnvelope() {
		// the 2005 service names the path "Item", the 2010 one "ItemPath"
		String pathElement = _is2005 ? "Item" : "ItemPath";
		// The path is escaped into element text, and the recursive flag prints as true or false,
		// false when setRecursive was never called.
		return envelope(null, "<ListChildren xmlns=\"" + (_is2005 ? NS_2005 : NS_2010) + "\"><" + pathElement + ">" + escape(_path) + "</" + pathElement + ">"
			+ "<Recursive>" + _recursive + "</Recursive></ListChildren>");
	}

	@Override
	protected Object parseResponse(String xml) throws Exception {
		Document document = parseXml(xml);
		ArrayList items = new ArrayList();
		// Items keep the order in which elements returns them, one per CatalogItem.
		for (Element element : elements(document, "CatalogItem"))
			items.add(new SSRSCatalogItem(element));
		return items;
	}
}
