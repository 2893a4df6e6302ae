/*
 * Gathers the text inside a FetchResult element of a wrapper XML document and stops parsing at
 * that element's end tag. getInnerXml returns the collected text.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.XmlPushEventHandler;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class DynamicsXmlWrapperEventHandler extends XmlPushEventHandler {
	protected boolean _fetchResultFound = false;
	StringBuilder xmlBuilder;
	
	public DynamicsXmlWrapperEventHandler() {
		super();
		xmlBuilder = new StringBuilder();

	}
	
	public void startElement(String name, HashMap attributes) {
		// The flag is reset on every element start, so any child element opened inside FetchResult
		// turns collection off.
		_fetchResultFound = name.equals("FetchResult");}
	
	public void endElement(String name) {
		if (name.equals("FetchResult")) {
			stopped = true;}}
	
	public void readTextValue(String text) {
		if (_fetchResultFound) {
			xmlBuilder.append(text);}}
	
			public String getInnerXml() {
			return NativeDataLayerUtility.getStringFromBuilder(xmlBuilder);
		}}
