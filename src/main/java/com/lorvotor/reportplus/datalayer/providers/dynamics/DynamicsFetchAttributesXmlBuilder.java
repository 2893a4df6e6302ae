/*
 * Builds the inner part of a Dynamics FetchXML entity query: attribute elements, an and-filter of
 * condition elements followed by order elements, and an outer link-entity element per linked
 * entity that has attributes. getXmlForFetchRequest joins the attribute and condition strings,
 * then for each linked entity nests the output of a new builder made by the metadata-only
 * constructor, which selects all of that entity's attributes and has no filters, so nesting
 * follows the metadata tree. Conditions are chosen by filter type, then by filter class paired
 * with the field's data type, and a mismatch yields no XML. The aggregate flag drops attribute and
 * order elements but keeps conditions.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardTimeRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateFilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Each instance holds the state for one query level; every linked entity gets its own instance
 * instead of sharing this one.
 */
public class DynamicsFetchAttributesXmlBuilder 
{
	IDataLayerContext _dataLayerContext;
	RequestContext _requestContext;
	/**
	 * Never null after construction, because both constructors default it to an empty list, so
	 * later loops call size() on it directly.
	 */
	ArrayList<Field> _filters;
	/**
	 * May be null when the first constructor receives null, in which case getAttributesXmlString
	 * emits no attributes.
	 */
	ArrayList<Field> _selectedFields;

	/**
	 * Keeps the caller's selected fields as given, whereas the other constructor derives them from
	 * the entity metadata.
	 */
	public DynamicsFetchAttributesXmlBuilder(ArrayList<Field> filters, ArrayList<Field> selectedFields, DynamicsEntityMetadata entityMetadata, IDataLayerContext dataLayerContext, RequestContext requestContext)
	{
		_dataLayerContext = dataLayerContext;
		_requestContext = requestContext;
		_filters = filters == null ? new ArrayList<Field>() : filters;
		_selectedFields = selectedFields;
		_entityMetadata = entityMetadata;
		_dateTimeFormatter = new NativeSqlBaseDateTimeFormatter();
	}

	/**
	 * Builds a level with no filters and one selected field per attribute in the metadata, as used
	 * for linked entities.
	 */
	public DynamicsFetchAttributesXmlBuilder(DynamicsEntityMetadata entityMetadata, IDataLayerContext dataLayerContext, RequestContext requestContext)
	{
		_dataLayerContext = dataLayerContext;
		_requestContext = requestContext;
		_filters = new ArrayList<Field>();

		_selectedFields = new ArrayList<Field>();
		_entityMetadata = entityMetadata;
		// Must run after _entityMetadata is assigned, since it reads the metadata's attribute
		// list.
		addAttributesToSelectedFields();
		
		_dateTimeFormatter = new NativeSqlBaseDateTimeFormatter();
	}

        private void addAttributesToSelectedFields()
	{
	    if (_selectedFields == null)
	    {
	        _selectedFields = new ArrayList<Field>();
	    }
	    // A null attribute list counts as zero, leaving the selected list empty.
	    int attributesCount = _entityMetadata.getAttributes() == null ? 0 : _entityMetadata.getAttributes().size();
	    for (int i = 0; i < attributesCount; i++) 
	    {
		Field attributeField = new Field();
		// Only the attribute's logical name is copied into the new Field.
		attributeField.setFieldName(((DynamicsAttributeMetadata)_entityMetadata.getAttributes().get(i)).getLogicalName());
		_selectedFields.add(attributeField);
	    }
	}

	/**
	 * Returns only inner content with no enclosing entity element; for example, selected field
	 * "name" plus one linked entity with attribute "city" gives an attribute element for name,
	 * then a link-entity element wrapping an attribute element for city.
	 */
	public String getXmlForFetchRequest(boolean isAggregate)
	{
		String attributesXml = "";
		attributesXml = getAttributesXmlString(isAggregate);
		attributesXml += getConditionsXmlString(isAggregate);
        
		if (_entityMetadata != null) 
		{
			ArrayList linkedEntityKeys = NativeDataLayerUtility.getKeysList(_entityMetadata.getLinkedEntitiesByAlias());
			int linkedEntitiesCount = linkedEntityKeys.size();
			for (int i = 0; i < linkedEntitiesCount; i++) 			
			{
			    String alias = (String) linkedEntityKeys.get(i);
			    DynamicsEntityMetadata linkedEntity = (DynamicsEntityMetadata) _entityMetadata.getLinkedEntitiesByAlias().get(alias);
			    // An entity without attributes is skipped entirely, so any entities linked beneath
			    // it are not emitted either.
			    if (linkedEntity.getAttributes() == null || linkedEntity.getAttributes().size() == 0) 
			    {
				continue;					
			    }
			    boolean innerJoin = false;
			    // innerJoin is fixed to false, so every link-entity is written with
			    // link-type='outer'.
			    String innerJoinString = innerJoin ? "" : "link-type='outer'";
			    attributesXml += "<link-entity name='" + linkedEntity.getLogicalName() + "' to='" + linkedEntity.getPathComponent() + "' " + innerJoinString + ">";
			    // The nested builder shares both contexts but starts with no filters, so its
			    // output holds attributes and deeper links but no conditions or ordering.
			    DynamicsFetchAttributesXmlBuilder fetchXml = new DynamicsFetchAttributesXmlBuilder(linkedEntity,
						_dataLayerContext, _requestContext);
			    attributesXml += fetchXml.getXmlForFetchRequest(isAggregate);
			    attributesXml += "</link-entity>";
			}
		}
 		return attributesXml;
	}
       
	/**
	 * Emits one attribute element per visible, non-calculated, non-dotted selected field, then one
	 * per such filter field.
	 */
	private String getAttributesXmlString(boolean isAggregate)
	{
		String attributesXml = "";

		//if isAggregate is true or no fields are selected => return empty string
		if (isAggregate || _selectedFields == null || _selectedFields.size() == 0)
		{
			// Because this returns before the filter loop, filter fields are added only when at
			// least one field is selected.
			return attributesXml;
		}

		for (int i = 0; i < _selectedFields.size(); i++) 
		{
			Field selectedField = _selectedFields.get(i);

			//if field is calculated or hidden
			if (selectedField.getIsHidden() || selectedField.getIsCalculated())
			{
				continue;
			}

			// Dotted names refer to related-entity fields and are left out of the attribute list.
			if (NativeStringUtility.contains(selectedField.getFieldName(), "."))
			{
				continue;
			}


			String fieldName = selectedField.getFieldName();
			// Both suffixes are stripped to get the base attribute, so "ownerid@name" and
			// "ownerid@value" both become "ownerid".
			fieldName = fieldName.replace("@name", "");
		    fieldName = fieldName.replace("@value", "");
		    attributesXml += "<attribute name=\"" + fieldName + "\"></attribute>";
			
		}

	    //check also _filters if exist and are visible and not calculated
		for (int i = 0; i < _filters.size(); i++) {

			Field filterField = _filters.get(i);
			//if filter field is calculated or hidden
			if (filterField.getIsHidden() || filterField.getIsCalculated())
			{
				continue;
			}

			String fieldName = filterField.getFieldName();
			//there is no related entity filter support
			if (!NativeStringUtility.contains(fieldName, "."))
			{
				fieldName = fieldName.replace("@name", "");
			    fieldName = fieldName.replace("@value", "");
			    attributesXml += "<attribute name=\"" + fieldName + "\"></attribute>";
			}

		}

		return attributesXml;
	}

	/**
	 * Returns an and-filter holding the conditions followed by the order elements; sorting is read
	 * from _filters, not from _selectedFields.
	 */
	private String getConditionsXmlString(boolean isAggregate)
	{
		String conditions = "";
                String ordering = "";

		//if there are no filters => return empty string
		if (_filters == null || _filters.size() == 0)
		{
			// With no filters, neither a filter element nor any ordering is emitted.
			return conditions;
		}

		for (int i = 0; i < _filters.size(); i++) {
		    Field filterField = _filters.get(i);

		    String fieldName = filterField.getFieldName();
		    //there is no related entity filter support
		    if (NativeStringUtility.contains(fieldName, "."))
		    {
			continue;
		    }
		    
			// Unlike in the attribute list, "@name" becomes "name" here, so "ownerid@name" is
			// filtered and sorted as "owneridname".
			fieldName = fieldName.replace("@name", "name");
			fieldName = fieldName.replace("@value", "");

		    // Ordering is gathered before the ALL_VALUES skip below, so a field is sorted even
		    // when it is not filtered; aggregate queries get no order elements.
		    if (!isAggregate && filterField.getSorting() != DashboardSortingType.NONE) {
    	        String isDescending = filterField.getSorting() == DashboardSortingType.DESC ? "true" : "false";
                ordering += "<order attribute=\"" + fieldName + "\" descending=\"" + isDescending + "\"/>";
    	    }

		    // getFilter() is dereferenced without a null check, so each filter field must carry a
		    // filter object.
		    if (filterField.getFilter().getFilterType() == DashboardFilterEnumType.ALL_VALUES)
		    {
			continue;
		    }
		    

		    if (filterField.getFilter().getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES)
		    {
				// An empty-values filter yields two conditions: not-null, and ne against the empty
				// string.
				conditions += "<condition attribute=\"" + fieldName + "\" operator=\"not-null\"/>";
				conditions += getConditionWithAttribute(fieldName, "ne", "");
		    }
		    else if (filterField.getFilter().getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
		    {
				// A single selected value is handled only for string and number filters; a single
				// date or time value, and an empty list, add no condition.
				if (filterField.getFilter().getSelectedValues().size() == 1 && ((filterField.getFilter() instanceof StringFilter) || ((Object)filterField.getFilter() instanceof NumberFilter)))
				{
				    conditions += processSingleSelectedValue(filterField, filterField.getFilter(), fieldName, filterField.getFieldType());
				}
				else if (filterField.getFilter().getSelectedValues().size() > 1)
				{
				    conditions += processSelectedValues(filterField, filterField.getFilter(), fieldName, filterField.getFieldType());
				}
		    }
		    else if (filterField.getFilter().getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
			{
				conditions += processFilterRule(filterField, filterField.getFilter(), fieldName, filterField.getFieldType());
			}				
		}

	    // The wrapper is added whenever _filters is non-empty, even if every field was skipped,
	    // which gives an empty filter element.
	    conditions = "<filter type=\"and\">" + conditions + "</filter>";
	    // Order elements go after the filter, in the order their fields appear in _filters.
	    conditions += ordering;
    	return conditions;
	}

	/**
	 * Builds an in condition with one value element per selected value; the values are element
	 * text, so they do not pass through escapeXmlAttributeValue.
	 */
	private String processSelectedValues(Field field, Filter filter, String fieldName, DashboardDataType fieldType)
	{
		String inConditionXml = "<condition attribute=\"" + fieldName + "\" operator=\"in\">";

		for (int i = 0; i < filter.getSelectedValues().size(); i++) {
			FilterValue filterValue = filter.getSelectedValues().get(i);
			inConditionXml += "<value>";

			if ((Object)filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER)
			{			    
			    if (filterValue.getValue() instanceof String) {
				// String inputs go through toInt with 0 as its fallback and are written as whole
				// numbers, while other inputs are formatted with formatDecimal(value, 0, 2).
				inConditionXml += NativeDataLayerUtility.intToString(NativeDataLayerUtility.toInt(filterValue.getValue(), 0));
			    }
			    else {
			    	double unwrappedValue = NativeDataLayerUtility.toDouble(filterValue.getValue());
				inConditionXml += NativeDataLayerUtility.formatDecimal(unwrappedValue, 0, 2);
			    }
			}
			else if (filter instanceof StringFilter && fieldType == DashboardDataType.STRING1)
			{
				String filterString = (String)filterValue.getValue();
			    // The ampersand is replaced first so the entities added next are not escaped
			    // again; quotes need no escaping in element text.
			    filterString = filterString.replace("&", "&amp;");
			    filterString = filterString.replace("<", "&lt;");
			    filterString = filterString.replace(">", "&gt;");
			    inConditionXml += filterString;
			}
			else if ((Object)filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
			{
				// The local-time-zone flag comes from DateTimeFieldSettings when present and is
				// false otherwise; both serializeDateTimeValue overloads format the value the same
				// way.
				boolean localTimeZone = (field != null && (Object)field.getSettings() instanceof DateTimeFieldSettings) ?
						((DateTimeFieldSettings)(Object)field.getSettings()).getDisplayInLocalTimeZone() : 
															false;

				inConditionXml += serializeDateTimeValue(NativeNullableUtility.unwrapDateTime((Calendar)filterValue.getValue()), localTimeZone);				
			}
			else if ((Object)filter instanceof TimeFilter && fieldType == DashboardDataType.TIME)
			{
				inConditionXml += serializeDateTimeValue(NativeNullableUtility.unwrapDateTime((Calendar)filterValue.getValue()));
			}

		    // When the filter class and field type match none of the branches, an empty value
		    // element is still written.
		    inConditionXml += "</value>";
		}

	    inConditionXml += "</condition>";

	    return inConditionXml;
	}

	/**
	 * Returns one eq condition for the first selected value, or an empty string when the filter
	 * class and field type do not pair up.
	 */
	private String processSingleSelectedValue(Field field, Filter filter, String fieldName, DashboardDataType fieldType)
	{
		if ((Object)filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER)
		{
		    double unwrappedValue = NativeDataLayerUtility.toDouble(((NumberFilter)(Object)filter).getSelectedValues().get(0).getValue());
			String value = NativeDataLayerUtility.formatDecimal(unwrappedValue, 0, 2);
			return getConditionWithAttribute(fieldName, "eq", value);
		}
		else if (filter instanceof StringFilter && fieldType == DashboardDataType.STRING1)
		{
			String value = ((String)(((StringFilter)filter).getSelectedValues().get(0).getValue()));
			// The string value is escaped later by getConditionWithAttribute, not here.
			return getConditionWithAttribute(fieldName, "eq", value);
		}
		else if ((Object)filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
		{
			boolean localTimeZone = (field != null && (Object)field.getSettings() instanceof DateTimeFieldSettings) ?
					((DateTimeFieldSettings)(Object)field.getSettings()).getDisplayInLocalTimeZone() : 
					false;

			String fromDate = serializeDateTimeValue(NativeNullableUtility.unwrapDateTime((Calendar)(((NumberFilter)(Object)filter).getSelectedValues().get(0).getValue())), 
																						localTimeZone);
			return getConditionWithAttribute(fieldName, "eq", fromDate);
		}
		else if ((Object)filter instanceof TimeFilter && fieldType == DashboardDataType.TIME)
		{
			String fromDate = serializeDateTimeValue(NativeNullableUtility.unwrapDateTime((Calendar)(((NumberFilter)(Object)filter).getSelectedValues().get(0).getValue())));
			return getConditionWithAttribute(fieldName, "eq", fromDate);					
		}
		else 
		{
			return "";
		}		
	}

	/**
	 * Sends a rule filter to the processor for its filter class, but only when the field's data
	 * type matches that class.
	 */
	private String processFilterRule(Field field, Filter filter, String fieldName, DashboardDataType fieldType)
	{
		if ((Object)filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER)
		{
			return processNumericFilter((NumberFilter)(Object)filter, fieldName);			    
		}
		else if (filter instanceof StringFilter && fieldType == DashboardDataType.STRING1)
		{
			return processStringFilter((StringFilter)filter, fieldName);
		}
		else if ((Object)filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
		{					
			return processDateFilter(field, (DateTimeFilter)(Object)filter, fieldName);
		}
		else if ((Object)filter instanceof TimeFilter && fieldType == DashboardDataType.TIME)
		{
			return processTimeFilter((TimeFilter)(Object)filter, fieldName);					
		}
		else 
		{
			return "";
		}
	}


	private String processNumericFilter(NumberFilter filter, String fieldName)
	{
		// A null rule value produces no condition.
		if (NativeDataLayerUtility.isNullDouble(filter.getValue()))
		{
				return "";
		}

		double unwrappedValue = NativeDataLayerUtility.toDouble(filter.getValue());
		// Each comparison rule maps to one operator: above to gt, above-or-equal to ge, below to
		// lt, below-or-equal to le; other rule types produce nothing.
		switch (filter.getRuleType())
		{
			case ABOVE_VALUE: return getConditionWithAttribute(fieldName, "gt", NativeDataLayerUtility.formatDecimal(unwrappedValue, 0, 2));
		    case ABOVE_EQUALS_VALUE: return getConditionWithAttribute(fieldName, "ge", NativeDataLayerUtility.formatDecimal(unwrappedValue, 0, 2));
		    case BELOW_VALUE: return getConditionWithAttribute(fieldName, "lt", NativeDataLayerUtility.formatDecimal(unwrappedValue, 0, 2));
		    case BELOW_EQUALS_VALUE: return getConditionWithAttribute(fieldName, "le", NativeDataLayerUtility.formatDecimal(unwrappedValue, 0, 2));
			default:
				return "";
		}			
	}

	private String processStringFilter(StringFilter filter, String fieldName)
	{
		if (filter.getValue() == null)
		{
			return "";
		}
	    // Wildcards are added to the raw value before escaping, so CONTAINS with "a&b" gives
	    // value="%a&amp;b%".
	    String wildcard = "%";
	    switch (filter.getRuleType())
	    {
		 	case EQUALS: return getConditionWithAttribute(fieldName, "eq", filter.getValue()); // "{Field} = '{booValue}'"
		    case STARTS_WITH: return getConditionWithAttribute(fieldName, "like", filter.getValue() + wildcard); // "{Field} like '{booValue}%'"
		    case ENDS_WITH: return getConditionWithAttribute(fieldName, "like", wildcard + filter.getValue()); // "{Field} like '%{booValue}'"
		    case CONTAINS: return getConditionWithAttribute(fieldName, "like", wildcard + filter.getValue() + wildcard); // "{Field} like '%{booValue}%'"
		    case NOT_CONTAINS: return getConditionWithAttribute(fieldName, "not-like", wildcard + filter.getValue() + wildcard); // "{Field} not like '%{booValue}%'"
		    case NOT_EQUALS: return getConditionWithAttribute(fieldName, "neq", filter.getValue()); // "{Field} != '{booValue}'"
			default:
				return "";
	    }			
	}

	/**
	 * Turns a date rule into on-or-after and/or on-or-before conditions over the range that
	 * FilterUtility computes from the field, the filter and both contexts.
	 */
	private String processDateFilter(Field field, DateTimeFilter filter, String fieldName)
	{
		String dateFilterXml = "";			
			    
		DateRange range = FilterUtility.computeDateTimeRange(field, filter, _dataLayerContext, _requestContext);
		if (range == null)
		{
		    // A null range produces no condition.
		    return dateFilterXml;
		}

		Calendar from = range.getFrom();
		Calendar to = range.getTo();
		boolean localTimeZone = FilterUtility.computeDisplayInLocalTimeZone(field);
			    			    
		if (!NativeNullableUtility.isNullDateTime(from) && !NativeNullableUtility.isNullDateTime(to))
		{
		    // Only when both ends exist is the end shifted back through addToDate before it
		    // becomes the inclusive on-or-before bound; a lone end is used unshifted.
		    to = NativeDateUtility.addToDate(to, 0, 0, -1, 0, 0);
			dateFilterXml += getConditionWithAttribute(fieldName, "on-or-after", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from), localTimeZone));
			dateFilterXml += getConditionWithAttribute(fieldName, "on-or-before", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to), localTimeZone));
		}				        
		else if (!NativeNullableUtility.isNullDateTime(from)) 
		{
			dateFilterXml += getConditionWithAttribute(fieldName, "on-or-after", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from), localTimeZone));
		}
		else if (!NativeNullableUtility.isNullDateTime(to))
		{
			dateFilterXml += getConditionWithAttribute(fieldName, "on-or-before", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to), localTimeZone));
		}			    

		return dateFilterXml;
	}

	/**
	 * Only CUSTOM_RANGE time rules produce conditions; any other rule type, or a missing custom
	 * range, returns an empty string.
	 */
	private String processTimeFilter(TimeFilter filter, String fieldName)
	{
		String dateFilterXml = "";	    
		
		if (filter.getRuleType() == DashboardTimeRuleType.CUSTOM_RANGE)
		{
		    if (filter.getCustomTimeRange() == null)
			{
				return dateFilterXml;
			}
	    
		    Calendar from = filter.getCustomTimeRange().getFrom();
		    Calendar to = filter.getCustomTimeRange().getTo();			    
		    
		    // The end is adjusted before the null checks below, and the adjusted value is what
		    // on-or-before uses.
		    to = NativeDateFilterUtility.adjustTimeRangeEnd(to);
		    String fromDate = null;
	        String toDate = null;

		    if (!NativeNullableUtility.isNullDateTime(from))
		    fromDate = serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from));

		    if (!NativeNullableUtility.isNullDateTime(to))
		    toDate = serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to));
		    
		    if (!NativeNullableUtility.isNullDateTime(from) && !NativeNullableUtility.isNullDateTime(to))
		    {
				dateFilterXml += getConditionWithAttribute(fieldName, "on-or-after", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from)));
				dateFilterXml += getConditionWithAttribute(fieldName, "on-or-before", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to)));
		    }
		    else if (!NativeNullableUtility.isNullDateTime(from))
		    {
				dateFilterXml += getConditionWithAttribute(fieldName, "on-or-after", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from)));
		    }
		    else if (!NativeNullableUtility.isNullDateTime(to))
		    {
				dateFilterXml += getConditionWithAttribute(fieldName, "on-or-before", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to)));
		    }

		    return dateFilterXml;
		}        
		else
		{
		    return dateFilterXml;
		}
	}

	/**
	 * Builds one condition element with its value escaped for a double-quoted attribute; dotted
	 * attribute names yield an empty string, matching the skips elsewhere.
	 */
	private String getConditionWithAttribute(String attribute, String oper, String value)
	{
		//related entity attributes are not supported
		if (NativeStringUtility.contains(attribute, "."))
		{
			return "";
		}

		// A null value passes through escaping unchanged, and string concatenation then writes the
		// text null.
		return "<condition attribute=\"" + attribute + "\" operator=\"" + oper + "\" value=\"" + escapeXmlAttributeValue(value) + "\"/>";
	}

	/**
	 * "&" must be replaced first; otherwise the entities made by the later replacements would be
	 * escaped again, e.g. "<" would become "&amp;lt;" instead of "&lt;".
	 */
	private static String escapeXmlAttributeValue(String value)
	{
		if (value == null)
		{
			return value;
		}
		// Double quotes and apostrophes are escaped as well, so the result fits inside either
		// quote style.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Assigned last in both constructors and used only by the serializeDateTimeValue overloads.
	 */
	NativeSqlBaseDateTimeFormatter _dateTimeFormatter;
	/**
	 * getXmlForFetchRequest allows null here, but the metadata-only constructor needs it non-null
	 * because addAttributesToSelectedFields dereferences it.
	 */
	DynamicsEntityMetadata _entityMetadata;

        private String  serializeDateTimeValue(Calendar value)
	{
		return _dateTimeFormatter.formatDate(value);
	}

        /**
         * The localTimeZone argument does not change the result, which matches the one-argument
         * overload.
         */
        private String serializeDateTimeValue(Calendar value, boolean localTimeZone)
	{
		return _dateTimeFormatter.formatDate(value);
	}
}
