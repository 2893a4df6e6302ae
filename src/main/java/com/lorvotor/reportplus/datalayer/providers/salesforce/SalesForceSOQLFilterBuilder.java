/*
 * Turns a list of dashboard filter fields into the WHERE, ORDER BY and LIMIT tail of a SOQL query.
 * getSOQLForRequest walks the list once and sends each field, by filter type, to
 * processSingleSelectedValue, processSelectedValues or processFilterRule. Those route again by
 * filter class and field data type to per-type builders, and each condition they return is joined
 * with AND. processNumericFilter can set the top/bottom flags as a side effect, and the main loop
 * reads them right after that call to choose the sort clause. Values are formatted by the
 * date-time formatter built in the constructor, and escaped by escapeStringLiteral for exact
 * comparisons or escapeForLikeOperator for LIKE.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardTimeRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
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

public class SalesForceSOQLFilterBuilder
{
	// input params
	private IDataLayerContext _dataLayerContext;
	private RequestContext _requestContext;
	/**
	 * Fields that each carry a Filter; list order sets both the order of the conditions and the
	 * order of the sort keys.
	 */
	ArrayList<Field> _filters;
	ArrayList<Field> _selectedFields;
	NativeSqlBaseDateTimeFormatter _dateTimeFormatter;
	/**
	 * A value above zero appends LIMIT and enables top/bottom ordering; zero or a negative value
	 * means neither.
	 */
	int _recordLimit;
	
	// internal flags
	boolean _filterTopOrBottomSet;
	/**
	 * "DESC" for top items and "ASC" for bottom items, set together with _filterTopOrBottomSet by
	 * processNumericFilter; nothing in this class clears either flag.
	 */
	String _filterTopOrBottomSetDirection;
	
	public SalesForceSOQLFilterBuilder(IDataLayerContext dataLayerContext, RequestContext requestContext, ArrayList<Field> filters, ArrayList<Field> selectedFields, int recordLimit)
	{
		_dataLayerContext = dataLayerContext;
		_requestContext = requestContext;
		_filters = filters;
		_selectedFields = selectedFields;
		_recordLimit = recordLimit;
		
		// Patterns for date-time, date-only and time output with a literal Z suffix; the formatted
		// values are inserted into conditions without quotes.
		_dateTimeFormatter = new NativeSqlBaseDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'","yyyy-MM-dd","HH:mm:ss.SSS'Z'");
	}
	
	/**
	 * The result is "" or starts with "WHERE ", " ORDER BY " or " LIMIT "; for example, if every
	 * filter is ALL_VALUES and the limit is 5, it returns " LIMIT 5".
	 */
	public String getSOQLForRequest()
	{
		String soql = "";
		String sort = "";
		
		String whereKeyword = "WHERE ";
		String andKeyword = " AND ";
		String orderbyKeyword = " ORDER BY ";
		
		// This returns before the LIMIT step, so a null or empty filter list yields "" even when
		// _recordLimit is positive.
		if (_filters == null || _filters.size() == 0)
		{
			return soql; //SOQL does not require "WHERE" clause
		}
		
		for (int i = 0; i < _filters.size(); i++)
		{
			Field filterField = _filters.get(i);
			
			String fieldName = filterField.getFieldName();
			
			// continue with next on ALL VALUES
			
			if (filterField.getFilter().getFilterType() == (DashboardFilterEnumType.ALL_VALUES))
				continue;
			
			// Empty-value filtering emits "field != null" under the raw field name.
			if (filterField.getFilter().getFilterType() == (DashboardFilterEnumType.FILTER_EMPTY_VALUES))
			{
				// The first condition opens with WHERE and later ones are prefixed by AND, e.g.
				// two rules give "WHERE a > 5 AND b like 'x'".
				soql = (soql.length() == 0 ? whereKeyword : soql + andKeyword);
				
				soql += getWhereCondition(fieldName, "!=", "null");
			}
			else if (filterField.getFilter().getFilterType() == (DashboardFilterEnumType.SELECTED_VALUES))
			{
				// A selection with zero values adds nothing, but it still skips the sorting step
				// through the continue below.
				if (filterField.getFilter().getSelectedValues().size() == 1)
				{
					// An empty result means the filter class and field type did not match, so no
					// keyword is added.
					String singleSelected = processSingleSelectedValue(filterField, filterField.getFilter(), fieldName, filterField.getFieldType());
					if (singleSelected.length() > 0)
					{
						soql = (soql.length() == 0 ? whereKeyword : soql + andKeyword);
						soql += singleSelected;
					}
				}
				else if (filterField.getFilter().getSelectedValues().size() > 1)
				{
					String selected = processSelectedValues(filterField, filterField.getFilter(), fieldName, filterField.getFieldType());
					if (selected.length() > 0)
					{
						soql = (soql.length() == 0 ? whereKeyword : soql + andKeyword);
						soql += selected;
					}
				}
				// selected values take no part in sorting
				continue;
			}
			else if (filterField.getFilter().getFilterType() == (DashboardFilterEnumType.FILTER_BY_RULE))
			{
				// This call may set the top/bottom flags, so it has to run before the check that
				// follows.
				String filterRule = processFilterRule(filterField, fieldName, filterField.getFieldType());
				if (filterRule.length() > 0)
				{
					soql = (soql.length() == 0 ? whereKeyword : soql + andKeyword);
					soql += filterRule;
				}
			}
			
			// The sort is replaced rather than appended, so earlier sort keys are dropped. Because
			// the flag stays set, each later rule or empty-value field overwrites it again.
			// Example: limit 10 with TOP_ITEMS on Amount gives " ORDER BY Amount DESC LIMIT 10".
			if (_filterTopOrBottomSet && _recordLimit > 0)
			{
				sort = orderbyKeyword + fieldName + " " + _filterTopOrBottomSetDirection;
			}
			else
			{
				if (filterField.getSorting() != (DashboardSortingType.NONE))
				{
					// Any sorting other than NONE and DESC is written as ASC.
					String sortDirection = (filterField.getSorting()) == (DashboardSortingType.DESC) ? "DESC" : "ASC";

					// Keys are joined with ", " after the initial " ORDER BY ".
					sort = sort.length() == 0 ? orderbyKeyword : sort + ", ";

					sort += fieldName + " " + sortDirection;
				}
			}
		}
	
		// The sort always follows the conditions. With no conditions, the text starts with " ORDER
		// BY" and keeps its leading space.
		soql += sort;
		
		if (_recordLimit > 0)
		{
			soql += " LIMIT " + Integer.toString(_recordLimit);
		}
		
		return soql;
	}
	
	/**
	 * Builds "field IN (v1, v2, ...)" using the wrapped field name, unlike the other conditions,
	 * which use the raw name. Values whose filter class does not match the field type are skipped.
	 * If none remain, it returns "" and the caller adds nothing.
	 */
	private String processSelectedValues(Field field, Filter filter, String fieldName, DashboardDataType fieldType)
	{
		String surroundChar = "'";
		String inCondition = SalesForceUtility.wrapFieldNameIfNeeded(field) + " IN (";
		String inValues = "";
		
		for (int i = 0; i < filter.getSelectedValues().size(); i++)
		{
			com.lorvotor.reportplus.dashboardmodel.FilterValue filterValue = filter.getSelectedValues().get(i);
			
			if (inValues.length() > 0)
			{
				inValues += ", ";
			}
			
			if (filter instanceof com.lorvotor.reportplus.dashboardmodel.NumberFilter && fieldType == DashboardDataType.NUMBER)
			{
				// The cast truncates toward zero, so 3.7 becomes "3" and -2.5 becomes "-2".
				int unwrappedValue = (int) NativeDataLayerUtility.unwrapDouble((Number) filterValue.getValue());
				inValues += NativeDataLayerUtility.intToString(unwrappedValue);
			}
			else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.StringFilter && fieldType == DashboardDataType.STRING1)
			{
				inValues += surroundChar + escapeStringLiteral((String)filterValue.getValue()) + surroundChar;
			}
			else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
			{
				boolean formatAsDateTime = fieldType == DashboardDataType.DATE_TIME;
				
				// Dates are written unquoted: the date-time format for DATE_TIME fields and the
				// date-only format for DATE fields.
				inValues += serializeDateValue(NativeNullableUtility.unwrapDateTime((Calendar)filterValue.getValue()), formatAsDateTime);
			}
			else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.TimeFilter && fieldType == DashboardDataType.TIME)
			{
				inValues += serializeDateTimeValue(NativeNullableUtility.unwrapDateTime((Calendar)filterValue.getValue()));
			}
		}
		
		if (inValues.length() > 0)
		{
			inCondition += inValues + ")";
			return inCondition;
		}
		
		return "";
	}
	/**
	 * Emits one equality (or LIKE) condition from the first selected value, dispatched the same
	 * way as processSelectedValues.
	 */
	private String processSingleSelectedValue(Field field, Filter filter, String fieldName, DashboardDataType fieldType)
	{
		String surroundChar = "'";
		
		if (filter instanceof com.lorvotor.reportplus.dashboardmodel.NumberFilter && fieldType == DashboardDataType.NUMBER)
		{
			int unwrappedValue = (int) NativeDataLayerUtility.unwrapDouble((Number)filter.getSelectedValues().get(0).getValue());
			
			String fieldSoapType = SalesForceUtility.getEntityFieldSoapType(field);
			
			// For boolean fields, 0 maps to FALSE and any other truncated value maps to TRUE; for
			// example 1 or -2 both give TRUE.
			if (fieldSoapType.equals("xsd:boolean"))
			{
				if (unwrappedValue == 0) 
				{
					return getWhereCondition(fieldName, "=", "FALSE");
				}
				else
				{
					return getWhereCondition(fieldName, "=", "TRUE");
				}
			}
			
			return getWhereCondition(fieldName, "=", NativeDataLayerUtility.intToString(unwrappedValue));
		}
		else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.StringFilter && fieldType == DashboardDataType.STRING1)
		{
			String filterStringValue = (String)filter.getSelectedValues().get(0).getValue();
			
			// A null string becomes "field = NULL" instead of a quoted literal.
			if (filterStringValue == null)
			{
				return getWhereCondition(fieldName, "=", "NULL");
			}
			
			String fieldSalesforceType = SalesForceUtility.getEntityFieldSalesforceType(field);
			// Reference and ID fields get an exact "=" with literal escaping. Other strings go
			// through LIKE with no wildcards, and their % and _ are escaped so they match
			// literally.
			if (fieldSalesforceType.equals(SalesForceType.reference) || fieldSalesforceType.equals(SalesForceType.ID))
			{
				return getWhereCondition(fieldName, "=", surroundChar + escapeStringLiteral((String)filter.getSelectedValues().get(0).getValue()) + surroundChar);
			}
			
			return getWhereCondition(fieldName, "like", surroundChar + escapeForLikeOperator((String)filter.getSelectedValues().get(0).getValue()) + surroundChar);
		} 
		else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
		{
			boolean formatAsDateTime = fieldType == DashboardDataType.DATE_TIME;
			
			return getWhereCondition(fieldName, "=", serializeDateValue(NativeNullableUtility.unwrapDateTime((Calendar)filter.getSelectedValues().get(0).getValue()), formatAsDateTime));
		} 
		else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.TimeFilter && fieldType == DashboardDataType.TIME)
		{
			return getWhereCondition(fieldName, "=", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime((Calendar)filter.getSelectedValues().get(0).getValue())));
		}
		
		return "";
	}
	/**
	 * Routes a rule filter to its type-specific builder only when the filter class agrees with the
	 * field's data type; any mismatch yields "".
	 */
	private String processFilterRule(Field field, String fieldName, DashboardDataType fieldType)
	{
		Filter filter = field.getFilter();

		if (filter instanceof com.lorvotor.reportplus.dashboardmodel.NumberFilter  && fieldType == DashboardDataType.NUMBER)
		{
			return processNumericFilter((com.lorvotor.reportplus.dashboardmodel.NumberFilter) filter, fieldName);
		}
		else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.StringFilter && fieldType == DashboardDataType.STRING1)
		{
			return processStringFilter(field, (com.lorvotor.reportplus.dashboardmodel.StringFilter) filter, fieldName);

		}
		else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
		{

			return processDateFilter(field, (com.lorvotor.reportplus.dashboardmodel.DateTimeFilter) filter, fieldName);

		}
		else if (filter instanceof com.lorvotor.reportplus.dashboardmodel.TimeFilter && fieldType == DashboardDataType.TIME)
		{
			return processTimeFilter((com.lorvotor.reportplus.dashboardmodel.TimeFilter) filter, fieldName);
		}

		return "";
	}

	private String processNumericFilter(NumberFilter filter, String fieldName)
	{
		// A null value yields no condition and also leaves the top/bottom flags untouched.
		if (NativeDataLayerUtility.isNullDouble(filter.getValue()))
		{
			return "";
		}

		// The value is truncated to an int like the selected values, so 2.9 compares as 2.
		int unwrappedValue = (int) NativeDataLayerUtility.unwrapDouble(filter.getValue());

		switch (filter.getRuleType())
		{
		case ABOVE_VALUE:
			return getWhereCondition(fieldName, ">", NativeDataLayerUtility.intToString(unwrappedValue));
		case ABOVE_EQUALS_VALUE:
			return getWhereCondition(fieldName, ">=", NativeDataLayerUtility.intToString(unwrappedValue));
		case BELOW_VALUE:
			return getWhereCondition(fieldName, "<", NativeDataLayerUtility.intToString(unwrappedValue));
		case BELOW_EQUALS_VALUE:
			return getWhereCondition(fieldName, "<=", NativeDataLayerUtility.intToString(unwrappedValue));
		// Top and bottom rules add no WHERE condition; they only record the sort direction. The
		// row count comes from _recordLimit, not from the filter value.
		case TOP_ITEMS:
			_filterTopOrBottomSet = true;
			_filterTopOrBottomSetDirection = "DESC";
			return "";
		case BOTTOM_ITEMS:
			_filterTopOrBottomSet = true;
			_filterTopOrBottomSetDirection = "ASC";
			return "";
		}

		// Rule types not listed above produce no condition.
		return "";
	}
	private String processStringFilter(Field field, StringFilter filter, String fieldName)
	{
		if (filter.getValue() == null)
		{
			return "";
		}

		String wildcard = "%";
		String surroundChar = "'";
		String fieldSalesforceType = SalesForceUtility.getEntityFieldSalesforceType(field);

		// The LIKE-escaped form is computed once and shared by every LIKE branch below.
		String escapedValue = escapeForLikeOperator(filter.getValue());

		switch (filter.getRuleType())
		{
		case EQUALS:
			if (fieldSalesforceType.equals(SalesForceType.reference) || fieldSalesforceType.equals(SalesForceType.ID))
			{
				return getWhereCondition(fieldName, "=", surroundChar + escapeStringLiteral(filter.getValue()) + surroundChar);
			}

			return getWhereCondition(fieldName, "like", surroundChar + escapedValue + surroundChar);

		case STARTS_WITH:
			return getWhereCondition(fieldName, "like", surroundChar + escapedValue + wildcard + surroundChar);
		case ENDS_WITH:
			return getWhereCondition(fieldName, "like", surroundChar + wildcard + escapedValue + surroundChar);
		case CONTAINS:
			// The value "a_b" gives "field like '%a\_b%'".
			return getWhereCondition(fieldName, "like", surroundChar + wildcard + escapedValue + wildcard + surroundChar);
		case NOT_CONTAINS:
			// Parentheses keep NOT bound to this single condition once it is joined with AND.
			return "(NOT " + getWhereCondition(fieldName, "like", surroundChar + wildcard + escapedValue + wildcard + surroundChar) + ")";
		case NOT_EQUALS:
			if (fieldSalesforceType.equals(SalesForceType.reference) || fieldSalesforceType.equals(SalesForceType.ID))
			{
				return getWhereCondition(fieldName, "!=", surroundChar + escapeStringLiteral(filter.getValue()) + surroundChar);
			}

			return "(NOT " + getWhereCondition(fieldName, "like", surroundChar + escapedValue + surroundChar) + ")";
		}

		return "";
	}
	private String processDateFilter(Field field, DateTimeFilter filter, String fieldName)
	{
		String dateFilterXml = "";

		// Range resolution is delegated; a null range means no condition.
		DateRange range = FilterUtility.computeDateTimeRange(field, filter, _dataLayerContext, _requestContext);

		if (range == null)
		{
			return dateFilterXml;
		}

		Calendar from = range.getFrom();
		Calendar to = range.getTo();

		boolean formatAsDateTime = field.getFieldType() == DashboardDataType.DATE_TIME;

		// The range is half-open: from is inclusive (>=) and to is exclusive (<). A missing bound
		// leaves a one-sided condition.
		if (!NativeNullableUtility.isNullDateTime(from) && !NativeNullableUtility.isNullDateTime(to))
		{
			dateFilterXml += getWhereCondition(fieldName, ">=", serializeDateValue(NativeNullableUtility.unwrapDateTime(from), formatAsDateTime));
			dateFilterXml += " AND ";
			dateFilterXml += getWhereCondition(fieldName, "<", serializeDateValue(NativeNullableUtility.unwrapDateTime(to), formatAsDateTime));
		}
		else if (!NativeNullableUtility.isNullDateTime(from))
		{
			dateFilterXml += getWhereCondition(fieldName, ">=", serializeDateValue(NativeNullableUtility.unwrapDateTime(from), formatAsDateTime));
		}
		else if (!NativeNullableUtility.isNullDateTime(to))
		{
			dateFilterXml += getWhereCondition(fieldName, "<", serializeDateValue(NativeNullableUtility.unwrapDateTime(to),formatAsDateTime));
		}

		return dateFilterXml;
	}
	private String processTimeFilter(TimeFilter filter, String fieldName)
	{
		String dateFilterXml = "";

		// Only CUSTOM_RANGE with a non-null range yields a condition; every other time rule
		// returns "".
		if (filter.getRuleType() == DashboardTimeRuleType.CUSTOM_RANGE && filter.getCustomTimeRange() != null)
		{

			Calendar from = filter.getCustomTimeRange().getFrom();
			Calendar to = filter.getCustomTimeRange().getTo();

			// The end is adjusted before serialization, so the exclusive "<" bound uses the
			// adjusted value.
			to = NativeDateFilterUtility.adjustTimeRangeEnd(to);

			String fromDate = null;
			String toDate = null;

			if (!NativeNullableUtility.isNullDateTime(from))
			{
				fromDate = serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from));
			}

			if (!NativeNullableUtility.isNullDateTime(to))
			{
				toDate = serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to));
			}

			if (!NativeNullableUtility.isNullDateTime(from) && !NativeNullableUtility.isNullDateTime(to))
			{
				dateFilterXml += getWhereCondition(fieldName, ">=", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from)));
				dateFilterXml += " AND ";
				dateFilterXml += getWhereCondition(fieldName, "<", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to)));
			}
			else if (!NativeNullableUtility.isNullDateTime(from))
			{
				dateFilterXml += getWhereCondition(fieldName, ">=", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from)));
			}
			else if (!NativeNullableUtility.isNullDateTime(to))
			{
				dateFilterXml += getWhereCondition(fieldName, "<", serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to)));
			}

			return dateFilterXml;
		}

		return dateFilterXml;
	}

	/**
	 * The parts are joined with single spaces and no quoting, so the value must arrive already
	 * quoted or formatted.
	 */
	private String getWhereCondition(String attribute, String oper, String value)
	{
		return attribute + " " + oper + " " + value;
	}
	
	private String serializeDateTimeValue(Calendar value)
	{
		// Uses the time pattern, so 9:05 am is written as "09:05:00.000Z".
		return this._dateTimeFormatter.formatTime(value);
	}
	private String serializeDateValue(Calendar value, boolean formatAsDateTime)
	{
		if (formatAsDateTime) {
			return this._dateTimeFormatter.formatDateTime(value);
		} else {
			return this._dateTimeFormatter.formatDate(value);
		}
	}
	
	/**
	 * Backslash is replaced first so that the backslashes added for later characters are not
	 * doubled again; "50%_'" becomes "50\%\_\'".
	 */
	private String escapeForLikeOperator(String value)
	{
		if(value != null)
		{
			return value.replace("\\", "\\\\")
				.replace("%", "\\%")
				.replace("_", "\\_")
				.replace("\"", "\\\"")
				.replace("'", "\\\'");
		}
		// A null input stays null, so the caller receives "null" text if it concatenates the
		// result.
		return null;
	}

	// escapes a value placed inside a quoted SOQL string literal outside of LIKE
	private String escapeStringLiteral(String value)
	{
		if(value != null)
		{
			// Only backslash and single quote are escaped, since "=" does not treat % or _ as
			// wildcards; "O'Neil" becomes "O\'Neil".
			return value.replace("\\", "\\\\")
				.replace("'", "\\'");
		}
		return null;
	}
}
