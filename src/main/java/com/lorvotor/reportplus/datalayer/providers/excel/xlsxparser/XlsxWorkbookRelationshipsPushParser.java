/*
 * Collects workbook relationship entries from a stream of push-parser events into a map keyed by
 * relationship Id. Start and end events raise and lower a depth counter. Only elements named
 * Relationship at depth 1, the direct children of the root at depth 0, become
 * XlsxWorkbookRelationship objects. Text events are ignored, because all needed data is in
 * attributes.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.XmlPushEventHandler;

import java.util.HashMap;

/**
 * 
 * Parsers the xl\_rels\workbook.xml.rels xml file.
 * 
 */
public class XlsxWorkbookRelationshipsPushParser	extends XmlPushEventHandler {

	/**
	 * Starts at -1 so that the root element's start event brings it to 0.
	 */
	private int _depth = -1;
	
	private HashMap _relationships;
	private HashMap setRelationships(HashMap value)
	{
	    _relationships = value;
	    return value;
	}
	
	public HashMap getRelationships()
	{
	    return _relationships;
	}
	
	public XlsxWorkbookRelationshipsPushParser()
	{
	    setRelationships(new HashMap());
	}

	public void readTextValue(String text){};
	public void endElement(String name) {
		_depth--;
	}
	public void startElement(String name, HashMap attributes) {

		_depth++;

		// only interested in relationship nodes
		if (_depth == 1 && name.equals("Relationship"))
		{
			XlsxWorkbookRelationship relationship = new XlsxWorkbookRelationship();
			relationship.setId((java.lang.String)attributes.get("Id"));
			relationship.setType((java.lang.String)attributes.get("Type"));
			relationship.setTarget((java.lang.String)attributes.get("Target"));
			
			// A later entry with the same Id replaces an earlier one. A missing Id attribute gives
			// a null key, which HashMap accepts.
			getRelationships().put(relationship.getId(), relationship);
		}
	}
}
