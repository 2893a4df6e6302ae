/*
 * Turns a dashboard layout description and its item descriptions into W3C DOM elements, all in one
 * namespace, with NativeXmlUtility building each element. The public
 * writeDashboardLayoutDescriptionType writes theme, creator and format-version children, then an
 * Items wrapper filled by the private per-item writer. Every child goes through
 * appendChildIfNotNull, so a writer that returns null leaves no trace in the output. Private
 * helpers for string lists and for dictionary or object values route through the same utility with
 * the same namespace.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.DashboardItemLayoutDescription;
import com.lorvotor.reportplus.dashboardmodel.DashboardLayoutDescription;
import com.lorvotor.reportplus.dashboardmodel.NativeTypedDictionaryType;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ThumbnailSerialization {

    /**
     * Namespace URI given to every element this class creates, including nested item, list and
     * object elements.
     */
    private static final String NS_URI = "http://www.lorvotor.com/2015/ReportPlusThumbnail";
    private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD_URI = "http://www.w3.org/2001/XMLSchema";

    /**
     * Returns null for a null description so the caller's appendChildIfNotNull skips it. Children
     * appear in the fixed call order RowSpan, ColumnSpan, IsTitleVisible, Title, Type, ChartType,
     * GaugeType, SeriesCount, BrushOffset, NumberOfPoints. Any child for which the utility returns
     * null is left out without disturbing the order of the rest.
     */
    private static Element writeDashboardItemLayoutDescriptionType(DashboardItemLayoutDescription dashboardItemLayoutDescription, String strLocalName, Document doc) {
		if (dashboardItemLayoutDescription == null) {
			return null;
		}
		// The element name comes from the caller; the layout writer passes
		// "DashboardItemLayoutDescription" for every item.
		Element dashboardItemLayoutDescriptionElement = NativeXmlUtility.createElement(strLocalName, NS_URI, doc);
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithIntValue(dashboardItemLayoutDescription.getRowSpan(), "RowSpan", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithIntValue(dashboardItemLayoutDescription.getColumnSpan(), "ColumnSpan", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithBoolValue(dashboardItemLayoutDescription.getIsTitleVisible(), "IsTitleVisible", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithValue(dashboardItemLayoutDescription.getTitle(), "Title", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithValue(dashboardItemLayoutDescription.getType(), "Type", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithValue(dashboardItemLayoutDescription.getChartType(), "ChartType", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithValue(dashboardItemLayoutDescription.getGaugeType(), "GaugeType", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithIntValue(dashboardItemLayoutDescription.getSeriesCount(), "SeriesCount", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithIntValue(dashboardItemLayoutDescription.getBrushOffset(), "BrushOffset", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardItemLayoutDescriptionElement,
				NativeXmlUtility.createElementWithIntValue(dashboardItemLayoutDescription.getNumberOfPoints(), "NumberOfPoints", NS_URI, doc));
		return dashboardItemLayoutDescriptionElement;
	}
	
	/**
	 * Returns null for a null layout, otherwise an element named by strLocalName holding the
	 * header children followed by an optional Items element.
	 */
	public static Element writeDashboardLayoutDescriptionType(DashboardLayoutDescription dashboardLayoutDescription, String strLocalName, Document doc) {
		if (dashboardLayoutDescription == null) {
			return null;
		}
		Element dashboardLayoutDescriptionElement = NativeXmlUtility.createElement(strLocalName, NS_URI, doc);
		NativeXmlUtility.appendChildIfNotNull(dashboardLayoutDescriptionElement,
				NativeXmlUtility.createElementWithValue(dashboardLayoutDescription.getThemeName(), "ThemeName", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardLayoutDescriptionElement,
				NativeXmlUtility.createElementWithValue(dashboardLayoutDescription.getCreatedWith(), "CreatedWith", NS_URI, doc));
		NativeXmlUtility.appendChildIfNotNull(dashboardLayoutDescriptionElement,
				NativeXmlUtility.createElementWithIntValue(dashboardLayoutDescription.getFormatVersion(), "FormatVersion", NS_URI, doc));
		
		// Items is written only for a non-null, non-empty list, so an empty list produces no Items
		// element rather than an empty one. For example, three items with the middle one null give
		// Items with two children, because the null item's writer returns null and is skipped.
		if (dashboardLayoutDescription.getItems() != null && dashboardLayoutDescription.getItems().size() > 0) {
			Element itemsElement = NativeXmlUtility.createElement("Items", NS_URI, doc);
			for (DashboardItemLayoutDescription item : dashboardLayoutDescription.getItems()) {
				NativeXmlUtility.appendChildIfNotNull(itemsElement, writeDashboardItemLayoutDescriptionType(item, "DashboardItemLayoutDescription", doc));
			}
			NativeXmlUtility.appendChildIfNotNull(dashboardLayoutDescriptionElement, itemsElement);
		}
		return dashboardLayoutDescriptionElement;
	}

	/**
	 * Returns null for a null or empty list so callers emit nothing for it. Otherwise each entry
	 * becomes a "string" child in list order, so ["a", "b"] gives two string children.
	 */
	private static Element writeArrayOfString(ArrayList<String> list, String strLocalName, Document doc) {
		if (list == null || list.size() == 0) {
			return null;
		}
		Element listElement = NativeXmlUtility.createElement(strLocalName, NS_URI, doc);
		int count = list.size();
		for (int i = 0; i < count; i++) {
			String s = list.get(i);
			NativeXmlUtility.appendChildIfNotNull(listElement,
			NativeXmlUtility.createElementWithValue(s, "string", NS_URI, doc));
		}
		return listElement;
	}

	/**
	 * The key is cast to String, so a key of any other type throws ClassCastException. Entries
	 * typed OBJECT1 go through the local writeObject, which asks for type information to be
	 * written. All other types go to the utility's dictionary writer with this class's namespace.
	 */
	private static Element writeDictionaryObject(NativeTypedDictionary dictionary, Object key, String strLocalName, Document doc) {
		String strKey = (String)key;
		if (dictionary.getType(strKey) == NativeTypedDictionaryType.OBJECT1) {
			return writeObject(dictionary.getObjectValue(strKey), strLocalName, doc);
		} else {
			return NativeXmlUtility.writeDictionaryObject(dictionary, strKey, strLocalName, NS_URI, doc);
		}
	}

	/**
	 * Convenience overload that always requests type information.
	 */
	private static Element writeObject(Object value, String strLocalName, Document doc) {
		return writeObject(value, strLocalName, doc, true);
	}

	/**
	 * Adds this class's namespace and passes the element name and type flag through to the utility
	 * unchanged.
	 */
	private static Element writeObject(Object value, String strLocalName, Document doc, boolean shouldWriteType) {
		return NativeXmlUtility.writeObject(value, strLocalName, NS_URI, doc, shouldWriteType);
	}

}
