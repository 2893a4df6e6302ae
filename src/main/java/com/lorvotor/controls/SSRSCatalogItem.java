/*
 * SSRSListChildrenRequest builds one item per CatalogItem in its answer, and the constructor
 * copies the ID, Name, Path and type texts once; the getters return them unchanged.
 */
package com.lorvotor.controls;

import org.w3c.dom.Element;

/**
 * An item of the report server catalog, read from a CatalogItem element.
 */
public class SSRSCatalogItem {
	private String _itemId;
	private String _name;
	private String _path;
	private SSRSItemTypes _itemType;

	SSRSCatalogItem(Element element) {
		_itemId = SoapRequestBase.childText(element, "ID");
		_name = SoapRequestBase.childText(element, "Name");
		_path = SoapRequestBase.childText(element, "Path");
		String type = SoapRequestBase.childText(element, "TypeName");
		// TypeName is used when present, else Type, and any other name, or neither, maps to
		// UNKNOWN.
		_itemType = SSRSItemTypes.fromName(type != null ? type : SoapRequestBase.childText(element, "Type"));
	}

	public String getItemId() {
		return _itemId;
	}

	public String getName() {
		return _name;
	}

	public String getPath() {
		return _path;
	}

	public SSRSItemTypes getItemType() {
		return _itemType;
	}
}
