package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaMember;
import com.lorvotor.reportplus.dashboardmodel.XmlaNumberFilterRule;
import com.lorvotor.reportplus.dashboardmodel.XmlaRegularFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;
import com.lorvotor.reportplus.dashboardmodel.XmlaStringFilterRule;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads dashboard model objects from XML nodes.
 */
public class DashboardModelDeserialization {

	/**
	 * Builds an XmlaHierarchy from its child elements, or returns null for a null node. Its field
	 * list matches readXmlaSet except for the trailing fields, so a change to the shared fields
	 * usually belongs in both methods.
	 */
	private static XmlaHierarchy readXmlaHierarchyType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaHierarchy xmlaHierarchy = new XmlaHierarchy();

		xmlaHierarchy.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaHierarchy.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaHierarchy.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaHierarchy.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaHierarchy.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaHierarchy.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaHierarchy.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaHierarchy.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		xmlaHierarchy.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaHierarchy.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaHierarchy.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaHierarchy.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaHierarchy.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		// Selects DrillDownMember elements under the DrillDownMembers container. They are appended
		// to the list the model already holds rather than to a new one, so a model built with a
		// non-empty list would keep its old entries.
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++)
		{
			Node nodeNav = drillDownMembersValues.item(i);
			// item(i) is non-null for i below getLength, so readXmlaMemberType never takes its
			// null branch here.
			xmlaHierarchy.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		// Each Property must have both a Name and a Value child; an entry missing either one is
		// skipped silently.
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i1 = 0; i1 < propertiesCount; i1++)
		{
			Node nodeNav1 = propertiesValues.item(i1);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav1, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav1, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaHierarchy.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		xmlaHierarchy.setOrigin(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Origin", null)));
		xmlaHierarchy.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
		// Cardinality uses the nullable reader, so its absence can stay distinguishable from zero,
		// while FullyExpandedLevels and DateFiscalYearStartMonth use readInt.
		xmlaHierarchy.setCardinality(NativeXmlUtility.readIntNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Cardinality", null)));
		xmlaHierarchy.setDisplayFolder(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayFolder", null)));
		xmlaHierarchy.setAllMember(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "AllMember", null)));
		xmlaHierarchy.setDefaultMember(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DefaultMember", null)));

		return xmlaHierarchy;
	}

	/**
	 * Builds an XmlaMeasure, or returns null for a null node. Formatting and ConditionalFormatting
	 * are read as nested objects, each of which may be null when its element is absent.
	 */
	private static XmlaMeasure readXmlaMeasureType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaMeasure xmlaMeasure = new XmlaMeasure();

		xmlaMeasure.setIsHidden(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsHidden", null)));
		xmlaMeasure.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaMeasure.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaMeasure.setDisplayFolder(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayFolder", null)));
		xmlaMeasure.setMeasureGroupName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "MeasureGroupName", null)));
		xmlaMeasure.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaMeasure.setIsCalculated(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsCalculated", null)));
		xmlaMeasure.setExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expression", null)));
		xmlaMeasure.setFormatting(readFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "Formatting"), nsResolver));
		xmlaMeasure.setConditionalFormatting(readConditionalFormattingSpecType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
		xmlaMeasure.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
		xmlaMeasure.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		// Same Property handling as in readXmlaHierarchyType: an entry without a Name or a Value
		// is dropped.
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i = 0; i < propertiesCount; i++)
		{
			Node nodeNav = propertiesValues.item(i);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaMeasure.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}

		return xmlaMeasure;
	}

	/**
	 * A member carries only UniqueName and Caption. Either may be left unset when its element is
	 * missing.
	 */
	private static XmlaMember readXmlaMemberType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaMember xmlaMember = new XmlaMember();

		xmlaMember.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaMember.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));

		return xmlaMember;
	}

	/**
	 * Builds a numeric filter rule, or returns null for a null node.
	 */
	private static XmlaNumberFilterRule readXmlaNumberFilterRuleType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaNumberFilterRule xmlaNumberFilterRule = new XmlaNumberFilterRule();

		xmlaNumberFilterRule.setRuleType(DashboardEnumDeserialization.readNumberRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		// Value is nullable, so a rule without a Value element can still be represented.
		xmlaNumberFilterRule.setValue(NativeXmlUtility.readDoubleNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));

		return xmlaNumberFilterRule;
	}

	/**
	 * SelectedValues holds FilterValue elements, appended in document order. FilterRule is read
	 * after them and may be null when absent.
	 */
	private static XmlaRegularFilter readXmlaRegularFilterType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaRegularFilter xmlaRegularFilter = new XmlaRegularFilter();

		xmlaRegularFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
		int selectedValuesCount = selectedValuesValues.getLength();
		for (int i = 0; i < selectedValuesCount; i++)
		{
			Node nodeNav = selectedValuesValues.item(i);
			xmlaRegularFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
		}
		xmlaRegularFilter.setFilterRule(readXmlaFilterRuleType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "FilterRule"), nsResolver));

		return xmlaRegularFilter;
	}

	/**
	 * Builds an XmlaSet with the same shared fields as readXmlaHierarchyType, plus
	 * HierarchyUniqueName and DisplayFolder. Cardinality, AllMember and DefaultMember are not read
	 * for a set.
	 */
	private static XmlaSet readXmlaSetType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaSet xmlaSet = new XmlaSet();

		xmlaSet.setUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UniqueName", null)));
		xmlaSet.setCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Caption", null)));
		xmlaSet.setUserCaption(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "UserCaption", null)));
		xmlaSet.setDimensionUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionUniqueName", null)));
		xmlaSet.setDimensionType(DashboardEnumDeserialization.readXmlaDimensionEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DimensionType", null)));
		xmlaSet.setDrillDownElements(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "DrillDownElements"), nsResolver));
		xmlaSet.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		xmlaSet.setFieldSortingByLabel(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldSortingByLabel", null)));
		xmlaSet.setXmlaFilter(readXmlaFilterType(NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaFilter"), nsResolver));
		xmlaSet.setFullyExpandedLevels(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FullyExpandedLevels", null)));
		xmlaSet.setExpandedItems(readArrayOfString(NativeXmlUtility.selectSingleNode(nav, nsResolver, "ExpandedItems"), nsResolver));
		xmlaSet.setDateAggregationType(DashboardEnumDeserialization.readDateAggregationType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateAggregationType", null)));
		xmlaSet.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		NodeList drillDownMembersValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "DrillDownMembers", "DrillDownMember");
		int drillDownMembersCount = drillDownMembersValues.getLength();
		for (int i = 0; i < drillDownMembersCount; i++)
		{
			Node nodeNav = drillDownMembersValues.item(i);
			xmlaSet.getDrillDownMembers().add(readXmlaMemberType(nodeNav, nsResolver));
		}
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		int propertiesCount = propertiesValues.getLength();
		for (int i1 = 0; i1 < propertiesCount; i1++)
		{
			Node nodeNav1 = propertiesValues.item(i1);
			String dictionaryKey = NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nodeNav1, nsResolver, "Name", null));
			Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav1, nsResolver, "Value");
			if (dictionaryKey != null && valueNode != null)
			{
				readObjectInDictionary(xmlaSet.getProperties(), dictionaryKey, valueNode, nsResolver);
			}
		}
		xmlaSet.setHierarchyUniqueName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "HierarchyUniqueName", null)));
		xmlaSet.setDisplayFolder(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayFolder", null)));

		return xmlaSet;
	}

	/**
	 * String counterpart of readXmlaNumberFilterRuleType: here Value stays text.
	 */
	private static XmlaStringFilterRule readXmlaStringFilterRuleType(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		XmlaStringFilterRule xmlaStringFilterRule = new XmlaStringFilterRule();

		xmlaStringFilterRule.setRuleType(DashboardEnumDeserialization.readStringRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		xmlaStringFilterRule.setValue(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Value", null)));

		return xmlaStringFilterRule;
	}

	/**
	 * Turns a typed value element into a boxed Java value, or returns null for a null node. A
	 * missing xsi:type, or one not listed below, yields the element's raw text, so callers may get
	 * a String where a number was expected.
	 */
	private static Object readObject(Node nav, Object nsResolver)
	{
		if (nav == null){
			return null;
		}
		String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
		String value = NativeXmlUtility.getParseElementValue(nav);
		if (instanceType == null){
			return value;
		}

		// The xsd: prefix is matched literally, so the same type written with another namespace
		// prefix falls through to the raw-text return.
		if (instanceType.equals("xsd:int")) {
			return NativeXmlUtility.readIntNullable(value);
		}
		if (instanceType.equals("xsd:double")) {
			return NativeXmlUtility.readDoubleNullable(value);
		}
		if (instanceType.equals("xsd:boolean")) {
			return NativeXmlUtility.readBoolNullable(value);
		}
		if (instanceType.equals("xsd:dateTime")) {
			return NativeXmlUtility.readDateTimeNullable(value);
		}
		// Composite types re-read the same node as structured content instead of using its text
		// value.
		if (instanceType.equals("ArrayOfString")) {
			return readArrayOfString(nav, nsResolver);
		}
		if (instanceType.equals("EntitiesQueryType")) {
			return readEntitiesQueryType(nav, nsResolver);
		}
		if (instanceType.equals("ExcelRangeType")) {
			return readExcelRangeType(nav, nsResolver);
		}
		return value;
	}

	/**
	 * Never returns null. A null node gives an empty list, so setters such as setDrillDownElements
	 * always receive a list.
	 */
	private static ArrayList<String> readArrayOfString(Node nav, Object nsResolver)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (nav == null){
			return list;
		}
		// Passing null as the second name reads the "string" children of nav directly, with no
		// container element between them.
		NodeList values = NativeXmlUtility.selectNodeList(nav, nsResolver, "string", null);
		int count = values.getLength();
		for (int i = 0; i < count; i++)
		{
			Node element = values.item(i);
			// Items keep document order. Empty or duplicate strings are kept as they are.
			list.add(NativeXmlUtility.getParseElementValue(element));
		}
		return list;
	}

	/**
	 * Stores one Property value under key, choosing the dictionary setter from the element's
	 * xsi:type. Int, double and boolean go through the typed setters using the non-nullable
	 * readers, unlike readObject, which boxes nullable values. Every other type, and any
	 * unrecognised one, is stored with setObjectValue.
	 */
	private static void readObjectInDictionary(NativeTypedDictionary dictionary, String key, Node valueNode, Object nsResolver)
	{
		if (valueNode == null){
			return;
		}
		String instanceType = NativeXmlUtility.getXsiType(valueNode, nsResolver);
		String value = NativeXmlUtility.getParseElementValue(valueNode);
		// An element without xsi:type is kept as its raw text, and nothing else is checked.
		if (instanceType == null){
			dictionary.setObjectValue(key, value);return;
		}

		if (instanceType.equals("xsd:int")) {
			dictionary.setIntValue(key, NativeXmlUtility.readInt(value));
		}else if (instanceType.equals("xsd:double")) {
			dictionary.setDoubleValue(key, NativeXmlUtility.readDouble(value));
		}else if (instanceType.equals("xsd:boolean")) {
			dictionary.setBoolValue(key, NativeXmlUtility.readBool(value));
		}else if (instanceType.equals("xsd:dateTime")) {
			// DateTime has no typed setter here, so the nullable result is stored as an object.
			dictionary.setObjectValue(key, NativeXmlUtility.readDateTimeNullable(value));
		}else if (instanceType.equals("ArrayOfString")) {
			dictionary.setObjectValue(key, readArrayOfString(valueNode, nsResolver));
		}else if (instanceType.equals("EntitiesQueryType")) {
			dictionary.setObjectValue(key, readEntitiesQueryType(valueNode, nsResolver));
		}else if (instanceType.equals("ExcelRangeType")) {
			dictionary.setObjectValue(key, readExcelRangeType(valueNode, nsResolver));
		}else{
			dictionary.setObjectValue(key, value);
		}
	}
}
