package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Private readers that turn XML nodes into dashboard model objects.
 */
public class DashboardModelDeserialization {

	
	/**
	 * Reads one widget from its element and returns null for a null node. Each field is looked up
	 * by element name, so the order of the child elements in the XML does not matter. Absent child
	 * objects leave the matching property null.
	 */
	private static Widget readWidgetType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		Widget widget = new Widget();
		widget.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		widget.setRowSpan(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RowSpan", null)));
		widget.setColumnSpan(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ColumnSpan", null)));
		widget.setIsTitleVisible(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsTitleVisible", null)));
		widget.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		widget.setDataSpec(readDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSpec"), nsResolver));
		widget.setVisualizationSettings(readVisualizationSettingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "VisualizationSettings"), nsResolver));
		widget.setVisualizationDataSpec(readVisualizationDataSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "VisualizationDataSpec"), nsResolver));
		widget.setActionsModel(readActionsModelType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ActionsModel"), nsResolver));
		// Post transformations are appended in document order to the widget's own list.
		NodeList postTransformationsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "PostTransformations", "PostTransformation");
		int postTransformationsCount = postTransformationsValues.getLength();
		for (int i = 0; i < postTransformationsCount; i++) {
			Node nodeNav = postTransformationsValues.item(i);
			widget.getPostTransformations().add(readPostTransformationType(nodeNav, nsResolver));
		}
		return widget;
	}

	/**
	 * Builds an XMLA data spec from its element. Each list keeps the document order of its items,
	 * and an absent list element leaves the list empty.
	 */
	private static XmlaDataSpec readXmlaDataSpecType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaDataSpec xmlaDataSpec = new XmlaDataSpec();
		xmlaDataSpec.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
		// A missing Expiration element falls back to 1440 rather than to the reader's usual
		// default.
		xmlaDataSpec.setExpiration(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expiration", null), 1440));
		xmlaDataSpec.setBindings(readDataSpecBindingsType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Bindings"), nsResolver));
		xmlaDataSpec.setShowGrandTotals(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ShowGrandTotals", null)));
		// Rows, Columns, Filters and DataFilters all go through the xsi:type dispatcher, so every
		// item in these lists needs a recognised type attribute. Measures are read directly as one
		// fixed type.
		NodeList rowsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Rows", "XmlaDimensionElement");
		int rowsCount = rowsValues.getLength();
		for (int i = 0; i < rowsCount; i++) {
			Node nodeNav = rowsValues.item(i);
			xmlaDataSpec.getRows().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		NodeList columnsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Columns", "XmlaDimensionElement");
		int columnsCount = columnsValues.getLength();
		for (int i = 0; i < columnsCount; i++) {
			Node nodeNav = columnsValues.item(i);
			xmlaDataSpec.getColumns().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		NodeList measuresValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Measures", "XmlaMeasure");
		int measuresCount = measuresValues.getLength();
		for (int i = 0; i < measuresCount; i++) {
			Node nodeNav = measuresValues.item(i);
			xmlaDataSpec.getMeasures().add(readXmlaMeasureType(nodeNav, nsResolver));
		}
		NodeList filtersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Filters", "XmlaDimensionElement");
		int filtersCount = filtersValues.getLength();
		for (int i = 0; i < filtersCount; i++) {
			Node nodeNav = filtersValues.item(i);
			xmlaDataSpec.getFilters().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		NodeList dataFiltersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DataFilters", "XmlaDimensionElement");
		int dataFiltersCount = dataFiltersValues.getLength();
		for (int i = 0; i < dataFiltersCount; i++) {
			Node nodeNav = dataFiltersValues.item(i);
			xmlaDataSpec.getDataFilters().add(readXmlaDimensionElementType(nodeNav, nsResolver));
		}
		return xmlaDataSpec;
	}

	/**
	 * Returns null for a null node. Selected values are appended in document order, and an absent
	 * CustomDateRange leaves the range null.
	 */
	private static XmlaDateFilter readXmlaDateFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaDateFilter xmlaDateFilter = new XmlaDateFilter();
		xmlaDateFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
		int selectedValuesCount = selectedValuesValues.getLength();
		for (int i = 0; i < selectedValuesCount; i++) {
			Node nodeNav = selectedValuesValues.item(i);
			xmlaDateFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
		}
		xmlaDateFilter.setRuleType(DashboardEnumDeserialization.readDateRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		xmlaDateFilter.setCustomDateRange(readDateRangeType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
		// IncludeToday defaults to true when the element is absent, unlike the other flags in
		// these readers, which use the one-argument readBool.
		xmlaDateFilter.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
		return xmlaDateFilter;
	}

	private static XmlaDimensionElement readXmlaDimensionElementType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		// The xsi:type value picks the concrete reader and must match one of these four names
		// exactly. Any other value throws, which aborts the read of the whole enclosing object
		// rather than skipping the element.
		if (instanceType.equals("XmlaDimensionType"))
		{
			return readXmlaDimensionType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaHierarchyLevelType"))
		{
			return readXmlaHierarchyLevelType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaHierarchyType"))
		{
			return readXmlaHierarchyType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaSetType"))
		{
			return readXmlaSetType(nav, nsResolver);
		}
		// The message carries the rejected type name so a bad document can be traced to the
		// element that caused it.
		throw new RuntimeException("Invalid element type: " + instanceType);
	}

	/**
	 * Reads a dimension element. Optional child objects such as XmlaFilter and the string arrays
	 * come back null when their element is absent.
	 */
	private static XmlaDimension readXmlaDimensionType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaDimension xmlaDimension = new XmlaDimension();
		xmlaDimension.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaDimension.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaDimension.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaDimension.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaDimension.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaDimension.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaDimension.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaDimension.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		xmlaDimension.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaDimension.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaDimension.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaDimension.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaDimension.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		// Drill-down members are appended in document order.
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++) {
			Node nodeNav = drillDownMembersValues.item(i);
			xmlaDimension.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		// A Property entry is stored only when it has both a Name and a Value node. Entries
		// missing either are skipped without an error.
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i = 0; i < propertiesCount; i++) {
			Node nodeNav = propertiesValues.item(i);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaDimension.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		xmlaDimension.setDefaultHierarchy(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DefaultHierarchy", null)));
		return xmlaDimension;
	}

	private static XmlaFilterRule readXmlaFilterRuleType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		// Only number and string rules are accepted here. A rule of any other xsi:type throws
		// instead of being dropped.
		if (instanceType.equals("XmlaNumberFilterRuleType"))
		{
			return readXmlaNumberFilterRuleType(nav, nsResolver);
		}
		if (instanceType.equals("XmlaStringFilterRuleType"))
		{
			return readXmlaStringFilterRuleType(nav, nsResolver);
		}
		throw new RuntimeException("Invalid element type: " + instanceType);
	}

	/**
	 * Returns null for a null node, so a dimension or level without an XmlaFilter element keeps a
	 * null filter.
	 */
	private static XmlaFilter readXmlaFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaFilter xmlaFilter = new XmlaFilter();
		xmlaFilter.setFilter(readFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Filter"), nsResolver));
		xmlaFilter.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaFilter.setDataType(DashboardEnumDeserialization.readDataType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DataType", null)));
		xmlaFilter.setElementType(DashboardEnumDeserialization.readXmlaElementType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "ElementType", null)));
		xmlaFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		return xmlaFilter;
	}

	/**
	 * Reads a global filter. Selected items are added in document order after the flags, and each
	 * field is found by name, independent of element order.
	 */
	private static XmlaGlobalFilter readXmlaGlobalFilterType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaGlobalFilter xmlaGlobalFilter = new XmlaGlobalFilter();
		xmlaGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		xmlaGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		xmlaGlobalFilter.setIsDynamic(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsDynamic", null)));
		xmlaGlobalFilter.setAllowMultipleSelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowMultipleSelection", null)));
		xmlaGlobalFilter.setAllowEmptySelection(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllowEmptySelection", null)));
		// SortByLabel defaults to true when absent, while the other flags of this filter use the
		// one-argument readBool.
		xmlaGlobalFilter.setSortByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "SortByLabel", null), true));
		// Unlike the other lists in this class, this one is selected by "SelectedItem" alone, with
		// no item element name.
		NodeList selectedItemValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedItem", null);
		int selectedItemCount = selectedItemValues.getLength();
		for (int i = 0; i < selectedItemCount; i++) {
			Node nodeNav = selectedItemValues.item(i);
			xmlaGlobalFilter.getSelectedItems().add(readGlobalFilterSelectedItemType(nodeNav, nsResolver));
		}
		xmlaGlobalFilter.setDataSourceItem(readBaseDataSourceItemType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DataSourceItem"), nsResolver));
		xmlaGlobalFilter.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaGlobalFilter.setHierarchyUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HierarchyUniqueName", null)));
		xmlaGlobalFilter.setLevelUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LevelUniqueName", null)));
		xmlaGlobalFilter.setMeasureUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MeasureUniqueName", null)));
		return xmlaGlobalFilter;
	}

	/**
	 * Reads the same fields as readXmlaDimensionType, then adds HierarchyUniqueName, LevelNumber
	 * and Cardinality. A change to the shared fields has to be made in both readers.
	 */
	private static XmlaHierarchyLevel readXmlaHierarchyLevelType(Node nav, Object nsResolver)
	{
		if (nav == null) return null;
		XmlaHierarchyLevel xmlaHierarchyLevel = new XmlaHierarchyLevel();
		xmlaHierarchyLevel.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaHierarchyLevel.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaHierarchyLevel.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaHierarchyLevel.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaHierarchyLevel.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaHierarchyLevel.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaHierarchyLevel.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaHierarchyLevel.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		xmlaHierarchyLevel.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaHierarchyLevel.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaHierarchyLevel.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaHierarchyLevel.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaHierarchyLevel.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		// Drill-down members are appended in document order.
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++) {
			Node nodeNav = drillDownMembersValues.item(i);
			xmlaHierarchyLevel.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		// A Property entry is stored only when it has both a Name and a Value node. Entries
		// missing either are skipped without an error.
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i = 0; i < propertiesCount; i++) {
			Node nodeNav = propertiesValues.item(i);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaHierarchyLevel.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		// These level-only fields are read after the shared ones. They are looked up by name, so
		// their position in the XML is free.
		xmlaHierarchyLevel.setHierarchyUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HierarchyUniqueName", null)));
		xmlaHierarchyLevel.setLevelNumber(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LevelNumber", null)));
		xmlaHierarchyLevel.setCardinality(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Cardinality", null)));
		return xmlaHierarchyLevel;
	}

}
