/*
 * Turns dashboard field filters into Salesforce report filters. It builds a list of
 * column/operator/value maps and a boolean-logic string that refers to them by 1-based position.
 * processFilters must run before either getter, because it creates both accumulators. Each filter
 * kind is routed to a handler that appends through addFilter or directly. For example, an
 * empty-values filter on A plus selected values x and y on B gives filters A notEqual "", B equals
 * x, B equals y. The logic string is "1 AND (2 OR 3)".
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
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
import java.util.HashMap;

public class SalesForceReportFilterBuilder {
	
	public SalesForceReportFilterBuilder(IDataLayerContext dataLayerContext, RequestContext requestContext){
		_dataLayerContext = dataLayerContext;
		_requestContext = requestContext;
		// Date and time values from selected values, date ranges and time ranges are all
		// serialized through this one formatter.
		_dateTimeFormatter = new NativeSqlBaseDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd", "HH:mm");
	}
	
	
	public String getReportBooleanFilter() {
		return this._reportBooleanFilter.toString();
	}
	
	public ArrayList getReportFilters() {
		return this._reportFilters;
	}
	
	/**
	 * Expects the field's columnInfo map to hold a Boolean "filterable" and a String "dataType". A
	 * filterable column supports every filter kind that is not a rule filter. Among rule filters,
	 * it rejects boolean-typed number filters, ranking and average rules, and ENDS_WITH.
	 */
	public static boolean isFilterSupported(/*in*/ Field field, /*in*/ Filter filter) {
		HashMap columnInfo = (HashMap)field.getProperties().getObjectValue("columnInfo");

		boolean filterable = (boolean)(Boolean)columnInfo.get("filterable");
		if (!filterable)
			return false;
		
		if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) {
			if (filter instanceof NumberFilter) {
				String sfDataType = (String)columnInfo.get("dataType");
				// Filtering for boolean SF columns is not supported.
				if (sfDataType.equals("boolean"))
					return false;
				DashboardNumberRuleType ruleType = ((NumberFilter)filter).getRuleType();
				// Rule types not listed here fall through to the final return true.
				switch (ruleType) {
				// SF report filter doesn't support specific ranges - i.e. "top/bottom items/percents", "above/below average".
				case TOP_ITEMS:
				case TOP_PERCENT:
				case ABOVE_AVERAGE:
				case BELOW_AVERAGE:
				case BOTTOM_ITEMS:
				case BOTTOM_PERCENT:
					return false;
				}
			}
			else if (filter instanceof StringFilter && ((StringFilter)filter).getRuleType() == DashboardStringRuleType.ENDS_WITH) {
				return false;
			}	
		}
		
		return true;
	}
	
	/**
	 * Both accumulators are replaced on every call, so results from an earlier call are discarded.
	 * The Salesforce data type is read for every field but only used by selected-value filters.
	 * Filter types other than the three cases add nothing.
	 */
	public void processFilters(ArrayList<Field> filters){
		_reportBooleanFilter = new StringBuilder();
		_reportFilters = new ArrayList<HashMap>();
		
		for (int i = 0; i < filters.size(); ++i)
		{
			Field filterField = filters.get(i);
			HashMap columnInfo = (HashMap)filterField.getProperties().getObjectValue("columnInfo");
			String sfDataType = (String)columnInfo.get("dataType");
			switch (filterField.getFilter().getFilterType())
			{
			case FILTER_EMPTY_VALUES:
				{
					processEmptyValuesRule(filterField.getFieldName());
				}
				break;
			case SELECTED_VALUES:
				{
					processSelectedValuesRule(filterField.getFieldName(), filterField.getFieldType(), filterField.getFilter().getSelectedValues(), sfDataType);
				}
				break;
			case FILTER_BY_RULE:
				{
					processFilterRule(filterField.getFieldName(), filterField.getFieldType(), filterField.getFilter(), filterField);
				}
				break;
			}
		}
	}
	
	/**
	 * Builds one report filter entry with the keys column, operator and value.
	 */
	private HashMap createFilter(String fieldName, String operatorName, Object value) {
		HashMap filter = new HashMap();
		filter.put("column", fieldName);
		filter.put("operator", operatorName);
		filter.put("value", value);
		return filter;
	}
	
	/**
	 * The appended number is the list size after the add, which is the new filter's 1-based
	 * position. The third filter, for instance, appends " AND 3". " AND " is written only when the
	 * logic string already has content.
	 */
	private void addFilter(String fieldName, String operatorName, Object value) {
		HashMap filter = this.createFilter(fieldName, operatorName, value);
		this._reportFilters.add(filter);
		if (!NativeDataLayerUtility.isStringBuilderEmpty(this._reportBooleanFilter))
			this._reportBooleanFilter.append(" AND ");
		this._reportBooleanFilter.append(Integer.toString(this._reportFilters.size()));
	}
	
	private void processEmptyValuesRule(/*in*/ String fieldName){		
		// Excludes empty values by requiring the column to differ from the empty string.
		addFilter(fieldName, "notEqual", "");
	}
	
	private void processSelectedValuesRule(/*in*/ String fieldName, /*in*/ DashboardDataType fieldType, /*in*/ ArrayList<FilterValue> selectedValues, /*in*/ String sfDataType){
		
		// Selected values form one parenthesized OR group, joined to earlier conditions with AND.
		// An empty selection adds no condition.
		if (selectedValues.isEmpty())
			return;
		if (!NativeDataLayerUtility.isStringBuilderEmpty(this._reportBooleanFilter))
			this._reportBooleanFilter.append(" AND ");
		this._reportBooleanFilter.append("(");
		for (int i = 0; i < selectedValues.size(); ++i) {
			Object value;
			if (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME || fieldType == DashboardDataType.TIME) {
				// A date, date-time or time field's selected value is expected to be a Calendar.
				value = this.serializeDateTimeValue((Calendar)selectedValues.get(i).getValue());
			}
			else if (sfDataType.equals("boolean")) {
				// Boolean columns receive their selections as Double, and only 1 becomes true. Any
				// other number becomes false.
				value = ((Double)selectedValues.get(i).getValue() == 1);
			}
			else {
				value = selectedValues.get(i).getValue();
			}
			HashMap filter = this.createFilter(fieldName, "equals", value);
			this._reportFilters.add(filter);
			// Entries inside the group are joined with OR. Each number is again the list size
			// after the add.
			if (i > 0) {
				this._reportBooleanFilter.append(" OR ");
			}			
			this._reportBooleanFilter.append(Integer.toString(this._reportFilters.size()));
		}
		this._reportBooleanFilter.append(")");
	}
	
	/**
	 * A rule filter is translated only when the filter class and the field type agree. Any other
	 * combination adds no condition.
	 */
	private void processFilterRule(/*in*/ String fieldName, /*in*/ DashboardDataType fieldType, /*in*/ Filter filter, /*in*/ Field field){
		
		if (filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER) {
			this.processNumericFilter((NumberFilter)filter, fieldName);
		}
		else if (filter instanceof StringFilter && fieldType == DashboardDataType.STRING1) {
			this.processStringFilter((StringFilter)filter, fieldName);
		}
		else if (filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME)) {
			this.processDateFilter((DateTimeFilter)filter, fieldName, field);
		}
		else if (filter instanceof TimeFilter && fieldType == DashboardDataType.TIME) {
			this.processTimeFilter((TimeFilter)filter, fieldName);
		}
			
	}
	
	/**
	 * Only the four comparison rules produce a condition. The ranking and average rules are
	 * skipped, matching what isFilterSupported rejects.
	 */
	private void processNumericFilter(/*in*/ NumberFilter filter, String fieldName){
		
		DashboardNumberRuleType ruleType = filter.getRuleType();
		switch (ruleType) {
		case BELOW_VALUE:
		case BELOW_EQUALS_VALUE:
		case ABOVE_VALUE:
		case ABOVE_EQUALS_VALUE:
			this.processNumberRuleTypeCondition(fieldName, ruleType, filter.getValue());
			break;
		default:
			break;
		}
	}
	
	private void processNumberRuleTypeCondition(/*in*/ String fieldName, DashboardNumberRuleType ruleType, /*in*/ Number value){
		
		// A null number adds no condition, so the filter is silently dropped.
		if (!NativeDataLayerUtility.isNullDouble(value)) {
			String op = getOperatorForNumberRuleType(ruleType);
			this.addFilter(fieldName, op, value);
		}
	}
	
	private String getOperatorForNumberRuleType(DashboardNumberRuleType ruleType) {
		
		switch (ruleType) {
		case BELOW_VALUE:
			return "lessThan";
			
		case BELOW_EQUALS_VALUE:
			return "lessOrEqual";
			
		case ABOVE_VALUE:
			return "greaterThan";
			
		case ABOVE_EQUALS_VALUE:
			return "greaterOrEqual";
			
		default:
			return null;
		}
	}
	
	private void processStringFilter(/*in*/ StringFilter filter, String fieldName){
		
		// ENDS_WITH has no mapping in getOperatorForStringRuleType; isFilterSupported reports it
		// as unsupported.
		String op = getOperatorForStringRuleType(filter.getRuleType());
		this.addFilter(fieldName, op, filter.getValue());
	}
	
	private String getOperatorForStringRuleType(DashboardStringRuleType ruleType) {
		
		switch (ruleType) {
		case EQUALS:
			return "equals";
			
		case NOT_EQUALS:
			return "notEqual";
			
		case CONTAINS:
			return "contains";
			
		case NOT_CONTAINS:
			return "notContain";
			
		case STARTS_WITH:
			return "startsWith";
			
		default:
			return null;
		}
	}
	
	/**
	 * The range comes from FilterUtility.computeDateTimeRange, and a null range adds nothing. The
	 * from bound is inclusive (greaterOrEqual) and the to bound exclusive (lessThan), giving a
	 * half-open interval. A missing bound leaves a one-sided condition. Two bounds become two
	 * filters joined by AND.
	 */
	private void processDateFilter(/*in*/ DateTimeFilter filter, String fieldName, /*in*/ Field field){
		
		DateRange range = FilterUtility.computeDateTimeRange(field, filter, this._dataLayerContext, this._requestContext);
		if (range == null)
			return;

		Calendar from = range.getFrom();
		Calendar to = range.getTo();
		if (!NativeNullableUtility.isNullDateTime(from)) {
			String value = this.serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from));
			this.addFilter(fieldName, "greaterOrEqual", value);
		}
		if (!NativeNullableUtility.isNullDateTime(to)) {
			String value = this.serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to));
			this.addFilter(fieldName, "lessThan", value);
		}
	}
	
	private void processTimeFilter(/*in*/ TimeFilter filter, String fieldName){
		
		// Only custom time ranges are translated into report filters.
		if (filter.getRuleType() == DashboardTimeRuleType.CUSTOM_RANGE && filter.getCustomTimeRange() != null) {
			Calendar from = filter.getCustomTimeRange().getFrom();
			Calendar to = filter.getCustomTimeRange().getTo();
			
			// The end is passed through adjustTimeRangeEnd before it is used as the exclusive
			// lessThan bound.
			to = NativeDateFilterUtility.adjustTimeRangeEnd(to);

			if (!NativeNullableUtility.isNullDateTime(from)) {
				String value = this.serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(from));
				this.addFilter(fieldName, "greaterOrEqual", value);
			}
			if (!NativeNullableUtility.isNullDateTime(to)) {
				String value = this.serializeDateTimeValue(NativeNullableUtility.unwrapDateTime(to));
				this.addFilter(fieldName, "lessThan", value);
			}
			return;
		}
	}
	
	private String serializeDateTimeValue(/*in*/ Calendar value){
		
		return this._dateTimeFormatter.formatDate(value);
	}
	
	private IDataLayerContext _dataLayerContext;
	private RequestContext _requestContext;
	NativeSqlBaseDateTimeFormatter _dateTimeFormatter; 
	/**
	 * Rebuilt by processFilters. Each number in this string is a 1-based index into
	 * _reportFilters, so the two must only be appended together.
	 */
	private StringBuilder _reportBooleanFilter;
	private ArrayList _reportFilters;
	
}
