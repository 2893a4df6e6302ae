/*
 * Rebuilds a thumbnail layout description from DOM child elements. The public reader fills theme,
 * creator and format version, then passes each DashboardItemLayoutDescription element under Items
 * to the private reader, which fills one item. A missing element gives null text to the
 * converters, so numbers become 0, flags false and strings null.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardItemLayoutDescription;
import com.lorvotor.reportplus.dashboardmodel.DashboardLayoutDescription;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a thumbnail layout from XML, the elements ThumbnailSerialization writes. Each reader
 * returns null for a null node.
 */
public class ThumbnailDeserialization {

	private static DashboardItemLayoutDescription readDashboardItemLayoutDescriptionType(Node nav, Object nsResolver) {
		if (nav == null) {
			return null;
		}
		DashboardItemLayoutDescription item = new DashboardItemLayoutDescription();
		// A missing RowSpan reads as 0 through readInt's default, while non-numeric text throws
		// NumberFormatException.
		item.setRowSpan(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RowSpan", null)));
		item.setColumnSpan(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColumnSpan", null)));
		item.setIsTitleVisible(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsTitleVisible", null)));
		item.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		item.setType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Type", null)));
		item.setChartType(DashboardEnumDeserialization.readChartType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ChartType", null)));
		item.setGaugeType(DashboardEnumDeserialization.readGaugeViewType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GaugeType", null)));
		item.setSeriesCount(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SeriesCount", null)));
		item.setBrushOffset(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "BrushOffset", null)));
		item.setNumberOfPoints(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "NumberOfPoints", null)));
		return item;
	}

	public static DashboardLayoutDescription readDashboardLayoutDescriptionType(Node nav, Object nsResolver) {
		if (nav == null) {
			return null;
		}
		DashboardLayoutDescription description = new DashboardLayoutDescription();
		description.setThemeName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ThemeName", null)));
		description.setCreatedWith(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "CreatedWith", null)));
		description.setFormatVersion(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FormatVersion", null)));
		// No Items element, or one with no DashboardItemLayoutDescription children, leaves the
		// item list unchanged; matches are appended in document order.
		NodeList items = NativeXmlUtility.selectNodeList(nav, nsResolver, "Items", "DashboardItemLayoutDescription");
		for (int i = 0; i < items.getLength(); i++) {
			description.getItems().add(readDashboardItemLayoutDescriptionType(items.item(i), nsResolver));
		}
		return description;
	}
}
