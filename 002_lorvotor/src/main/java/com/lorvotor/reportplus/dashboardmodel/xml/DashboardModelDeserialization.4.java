package com.lorvotor.reportplus.dashboardmodel.xml;
import com.lorvotor.reportplus.dashboardmodel.DIYVisualizationSettings;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.DateGlobalFilterBindingTarget;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.DimensionColumnSpec;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQuery;
import com.lorvotor.reportplus.dashboardmodel.EntitiesQueryField;
import com.lorvotor.reportplus.dashboardmodel.ExcelRange;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.FieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.FinancialSettings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dashboard model XML reader. Converts XML nodes into dashboard model objects
 * such as data sources, date filters, fields, entities queries and financial
 * settings.
 */
public class DashboardModelDeserialization {

	
	
	
	
	
	/**
	 * Builds a DataSource from its child elements. A null node yields null rather than an empty
	 * object, so callers can tell an absent element from an empty one.
	 */
	private static DataSource readDataSourceType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DataSource dataSource = new DataSource();
		
		dataSource.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		
		
		
		dataSource.setProvider(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Provider", null)));
		
		
		
		dataSource.setDescription(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Description", null)));
		
		
		
		dataSource.setSubtitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Subtitle", null)));
		
		

		
		
		
		
		// Properties are read as Property items inside a Properties wrapper. Each item needs both
		// a Name and a Value child, and an item missing either one is skipped without error.
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		
		
	    int propertiesCount = propertiesValues.getLength();
	    
	    
	    for (int i = 0; i < propertiesCount; i++) {
	    	
	    	Node nodeNav = propertiesValues.item(i);
	    	String dictionaryKey = NativeXmlUtility.readString(
	    			NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
		    Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
		    // Both parts are checked here because readObjectInDictionary receives the key and
		    // value node as they are.
		    if(dictionaryKey != null && valueNode != null)
		    	readObjectInDictionary(dataSource.getProperties(), dictionaryKey,valueNode, nsResolver);
	    	
	    }
	    
		
		
		
		
		return dataSource;
		
	}
	
	
	
	
	
	/**
	 * Reads the optional UrlBinding and then the Binding list. Bindings are appended in document
	 * order after whatever the object's list already holds.
	 */
	private static DataSpecBindings readDataSpecBindingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DataSpecBindings dataSpecBindings = new DataSpecBindings();
		
		dataSpecBindings.setUrlBinding(readUrlBindingType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "UrlBinding"), nsResolver));
		
		
		
		
		
		
		
		NodeList bindingsValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Bindings", "Binding");
		
		
	    int bindingsCount = bindingsValues.getLength();
	    
	    
	    for (int i = 0; i < bindingsCount; i++) {
	    	
	    	Node nodeNav = bindingsValues.item(i);
	    	
	    	dataSpecBindings.getBindings().add(readBindingType(nodeNav, nsResolver));
	    	
	    }
	    
		
		
		
		
		return dataSpecBindings;
		
	}
	
	
	
	
	
	
	/**
	 * Chooses the concrete DataSpec reader from the element's xsi:type. Any type not listed here
	 * throws, so a new DataSpec subtype needs a branch added here before it can be loaded.
	 */
	private static DataSpec readDataSpecType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
	    
	    if (instanceType.equals("ResourceDataSpecType")) {
	        return readResourceDataSpecType(nav, nsResolver);
	    }
	    else if (instanceType.equals("TabularDataSpecType")) {
	        return readTabularDataSpecType(nav, nsResolver);
	    }
	    else if (instanceType.equals("TextBoxDataSpecType")) {
	        return readTextBoxDataSpecType(nav, nsResolver);
	    }
	    else if (instanceType.equals("XmlaDataSpecType")) {
	        return readXmlaDataSpecType(nav, nsResolver);
	    }
	    
	    else {
	        // An unknown type aborts the whole read instead of being skipped.
	        throw new RuntimeException("Invalid element type: " + instanceType);
	    }		
		
	}
	
	
	
	
	
	private static DateFormattingSpec readDateFormattingSpecType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateFormattingSpec dateFormattingSpec = new DateFormattingSpec();
		
		dateFormattingSpec.setDateFormat(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFormat", null)));
		
		
		
		
		
		return dateFormattingSpec;
		
	}
	
	
	
	
	
	/**
	 * Only GlobalFilterFieldName comes from the XML.
	 */
	private static DateGlobalFilterBindingTarget readDateGlobalFilterBindingTargetType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateGlobalFilterBindingTarget dateGlobalFilterBindingTarget = new DateGlobalFilterBindingTarget();
		
		dateGlobalFilterBindingTarget.setGlobalFilterFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "GlobalFilterFieldName", null)));
		
		
		
		
		
		// The filter id is never read from the document. It is always the main date global filter
		// id, so every target built here points at that one filter.
		dateGlobalFilterBindingTarget.setGlobalFilterId(DateGlobalFilter.mainDateGlobalFilterId);
		
		
		
		
		return dateGlobalFilterBindingTarget;
		
	}
	
	
	
	
	
	/**
	 * Reads the same date-rule fields (RuleType, CustomDateRange, IncludeToday) as
	 * readDateTimeFilterType. A change to one of the two usually needs matching in the other.
	 */
	private static DateGlobalFilter readDateGlobalFilterType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateGlobalFilter dateGlobalFilter = new DateGlobalFilter();
		
		dateGlobalFilter.setId(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Id", null)));
		
		
		
		dateGlobalFilter.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		
		
		
		dateGlobalFilter.setRuleType(DashboardEnumDeserialization.readDateRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		
		
		
		dateGlobalFilter.setCustomDateRange(readDateRangeType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
		
		
		
		
		// IncludeToday passes true to readBool, unlike the other flags in this class, which use
		// the one-argument form. Keep the two IncludeToday reads consistent.
		dateGlobalFilter.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
		
		
		
		
		return dateGlobalFilter;
		
	}
	
	
	
	
	
	/**
	 * From and To are read as nullable date-times, so either end of the range may be left unset.
	 * No ordering between From and To is checked here.
	 */
	private static DateRange readDateRangeType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateRange dateRange = new DateRange();
		
		dateRange.setFrom(NativeXmlUtility.readDateTimeNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "From", null)));
		
		
		
		dateRange.setTo(NativeXmlUtility.readDateTimeNullable(NativeXmlUtility.evaluateXPath(nav, nsResolver, "To", null)));
		
		
		
		
		
		return dateRange;
		
	}
	
	
	
	
	
	/**
	 * DateFiscalYearStartMonth is stored as read. No month range is enforced at this point.
	 */
	private static DateTimeFieldSettings readDateTimeFieldSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateTimeFieldSettings dateTimeFieldSettings = new DateTimeFieldSettings();
		
		dateTimeFieldSettings.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		
		
		
		dateTimeFieldSettings.setDisplayInLocalTimeZone(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayInLocalTimeZone", null)));
		
		
		
		
		
		return dateTimeFieldSettings;
		
	}
	
	
	
	
	
	/**
	 * Reads FilterType and the SelectedValues list, then the same date-rule fields as a date
	 * global filter. SelectedValues keep their document order.
	 */
	private static DateTimeFilter readDateTimeFilterType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DateTimeFilter dateTimeFilter = new DateTimeFilter();
		
		dateTimeFilter.setFilterType(DashboardEnumDeserialization.readFilterEnumType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FilterType", null)));
		
		
		
		
		
		NodeList selectedValuesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedValues", "FilterValue");
		
		
	    int selectedValuesCount = selectedValuesValues.getLength();
	    
	    
	    for (int i = 0; i < selectedValuesCount; i++) {
	    	
	    	Node nodeNav = selectedValuesValues.item(i);
	    	
	    	dateTimeFilter.getSelectedValues().add(readFilterValueType(nodeNav, nsResolver));
	    	
	    }
	    
		
		
		
		
		dateTimeFilter.setDateFiscalYearStartMonth(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DateFiscalYearStartMonth", null)));
		
		
		
		dateTimeFilter.setDisplayInLocalTimeZone(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "DisplayInLocalTimeZone", null)));
		
		
		
		dateTimeFilter.setRuleType(DashboardEnumDeserialization.readDateRuleType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "RuleType", null)));
		
		
		
		dateTimeFilter.setCustomDateRange(readDateRangeType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "CustomDateRange"), nsResolver));
		
		
		
		
		// This must match the IncludeToday read in readDateGlobalFilterType, which also passes
		// true.
		dateTimeFilter.setIncludeToday(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IncludeToday", null), true));
		
		
		
		
		return dateTimeFilter;
		
	}
	
	
	
	
	
	/**
	 * Either child may be absent, and each absent child leaves its property null. A single column
	 * spec can carry a summarization field, an XMLA element, or both.
	 */
	private static DimensionColumnSpec readDimensionColumnSpecType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DimensionColumnSpec dimensionColumnSpec = new DimensionColumnSpec();
		
		dimensionColumnSpec.setSummarizationField(readSummarizationDimensionFieldType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "SummarizationField"), nsResolver));
		
		
		
		
		
		
		dimensionColumnSpec.setXmlaElement(readXmlaDimensionElementType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "XmlaElement"), nsResolver));
		
		
		
		
		
		return dimensionColumnSpec;
		
	}
	
	
	
	
	
	private static DIYVisualizationSettings readDIYVisualizationSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    DIYVisualizationSettings dIYVisualizationSettings = new DIYVisualizationSettings();
		
		dIYVisualizationSettings.setVisualizationType(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "VisualizationType", null)));
		
		
		
		dIYVisualizationSettings.setTitle(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Title", null)));
		
		
		
		dIYVisualizationSettings.setUrl(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Url", null)));
		
		
		
		
		
		return dIYVisualizationSettings;
		
	}
	
	
	
	
	
	/**
	 * Path is read with readArrayOfString from a single Path child. An absent Path is passed on as
	 * a null node.
	 */
	private static EntitiesQueryField readEntitiesQueryFieldType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    EntitiesQueryField entitiesQueryField = new EntitiesQueryField();
		
		entitiesQueryField.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
		
		
		
		entitiesQueryField.setPath(readArrayOfString(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Path"), nsResolver));
		
		
		
		
		
		return entitiesQueryField;
		
	}
	
	
	
	
	
	/**
	 * Passes null as the item name, unlike the wrapper/item pairs used for Properties and
	 * Bindings. Here the SelectedField elements are taken directly as the list entries.
	 */
	private static EntitiesQuery readEntitiesQueryType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    EntitiesQuery entitiesQuery = new EntitiesQuery();
		
		
		
		
		
		
		NodeList selectedFieldValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "SelectedField", null);
		
		
	    int selectedFieldCount = selectedFieldValues.getLength();
	    
	    
	    for (int i = 0; i < selectedFieldCount; i++) {
	    	
	    	Node nodeNav = selectedFieldValues.item(i);
	    	
	    	entitiesQuery.getSelectedFields().add(readEntitiesQueryFieldType(nodeNav, nsResolver));
	    	
	    }
	    
		
		
		
		
		return entitiesQuery;
		
	}
	
	
	
	
	
	/**
	 * Position and size are plain ints with no bounds or non-negative check, so they are stored
	 * exactly as written.
	 */
	private static ExcelRange readExcelRangeType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    ExcelRange excelRange = new ExcelRange();
		
		excelRange.setLocationX(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationX", null)));
		
		
		
		excelRange.setLengthX(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LengthX", null)));
		
		
		
		excelRange.setLocationY(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LocationY", null)));
		
		
		
		excelRange.setLengthY(NativeXmlUtility.readInt(NativeXmlUtility.evaluateXPath(nav, nsResolver, "LengthY", null)));
		
		
		
		
		
		return excelRange;
		
	}
	
	
	
	
	
	private static FieldBindingSource readFieldBindingSourceType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    FieldBindingSource fieldBindingSource = new FieldBindingSource();
		
		fieldBindingSource.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
		
		
		
		
		
		return fieldBindingSource;
		
	}
	
	
	
	
	
	/**
	 * DateTimeFieldSettingsType is the only accepted settings type. Any other xsi:type throws, and
	 * that exception propagates out of readFieldType and fails the whole field.
	 */
	private static FieldSettings readFieldSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
	    
	    if (instanceType.equals("DateTimeFieldSettingsType")) {
	        return readDateTimeFieldSettingsType(nav, nsResolver);
	    }
	    
	    else {
	        throw new RuntimeException("Invalid element type: " + instanceType);
	    }		
		
	}
	
	
	
	
	
	/**
	 * Reads a Field and its nested parts. Filter, Formatting, ConditionalFormatting and Settings
	 * are each optional and stay null when their element is missing. A bad xsi:type in Filter or
	 * Settings fails the entire field.
	 */
	private static Field readFieldType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    Field field = new Field();
		
		field.setFieldName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldName", null)));
		
		
		
		field.setFieldLabel(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldLabel", null)));
		
		
		
		field.setFieldType(DashboardEnumDeserialization.readDataType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FieldType", null)));
		
		
		
		field.setIsHidden(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsHidden", null)));
		
		
		
		field.setIsCalculated(NativeXmlUtility.readBool(NativeXmlUtility.evaluateXPath(nav, nsResolver, "IsCalculated", null)));
		
		
		
		field.setExpression(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Expression", null)));
		
		
		
		field.setSorting(DashboardEnumDeserialization.readSortingType(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Sorting", null)));
		
		
		
		field.setFilter(readFilterType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Filter"), nsResolver));
		
		
		
		
		
		field.setFormatting(readFormattingSpecType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Formatting"), nsResolver));
		
		
		
		
		
		field.setConditionalFormatting(readConditionalFormattingSpecType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "ConditionalFormatting"), nsResolver));
		
		
		
		
		
		field.setSettings(readFieldSettingsType(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Settings"), nsResolver));
		
		
		
		
		
		field.setTableAlias(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "TableAlias", null)));
		
		
		
		
		
		
		// Same Name/Value pair rule as the data source properties. Items without both parts are
		// skipped.
		NodeList propertiesValues = NativeXmlUtility.selectNodeList(nav, nsResolver, "Properties", "Property");
		
		
	    int propertiesCount = propertiesValues.getLength();
	    
	    
	    for (int i = 0; i < propertiesCount; i++) {
	    	
	    	Node nodeNav = propertiesValues.item(i);
	    	
	    	String dictionaryKey = NativeXmlUtility.readString(
	    			NativeXmlUtility.evaluateXPath(nodeNav, nsResolver, "Name", null));
		    Node valueNode = NativeXmlUtility.selectSingleNode(nodeNav, nsResolver, "Value");
		    if(dictionaryKey != null && valueNode != null)
		    	readObjectInDictionary(field.getProperties(), dictionaryKey,valueNode, nsResolver);
	    	
	    }
	    
		
		
		
		
		return field;
		
	}
	
	
	
	
	
	
	/**
	 * Dispatches to one of six filter readers by xsi:type. Unknown types throw instead of
	 * returning null, so null here only ever means the Filter element was absent.
	 */
	private static Filter readFilterType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    String instanceType = NativeXmlUtility.getXsiType(nav, nsResolver);
	    
	    if (instanceType.equals("DateTimeFilterType")) {
	        return readDateTimeFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("NumberFilterType")) {
	        return readNumberFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("StringFilterType")) {
	        return readStringFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("TimeFilterType")) {
	        return readTimeFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("XmlaDateFilterType")) {
	        return readXmlaDateFilterType(nav, nsResolver);
	    }
	    else if (instanceType.equals("XmlaRegularFilterType")) {
	        return readXmlaRegularFilterType(nav, nsResolver);
	    }
	    
	    else {
	        throw new RuntimeException("Invalid element type: " + instanceType);
	    }		
		
	}
	
	
	
	
	
	/**
	 * The Value child is handed to readObject even when it is absent, so a null node reaches
	 * readObject.
	 */
	private static FilterValue readFilterValueType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    FilterValue filterValue = new FilterValue();
		
		filterValue.setName(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "Name", null)));
		
		
		
		filterValue.setValue(readObject(
				NativeXmlUtility.selectSingleNode(nav, nsResolver, "Value"), nsResolver));
		
		
		
		
		
		return filterValue;
		
	}
	
	
	
	
	
	/**
	 * The four financial field names are stored independently, and none of them is required to be
	 * present.
	 */
	private static FinancialSettings readFinancialSettingsType(Node nav, Object nsResolver) {
		
		
		
		if (nav == null) return null;
		
	    
	    FinancialSettings financialSettings = new FinancialSettings();
		
		financialSettings.setFinancialOpenField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialOpenField", null)));
		
		
		
		financialSettings.setFinancialHighField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialHighField", null)));
		
		
		
		financialSettings.setFinancialLowField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialLowField", null)));
		
		
		
		financialSettings.setFinancialCloseField(NativeXmlUtility.readString(NativeXmlUtility.evaluateXPath(nav, nsResolver, "FinancialCloseField", null)));
		
		
		
		
		
		return financialSettings;
		
	}
	
	
	
	
	


}
