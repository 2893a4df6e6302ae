/*
 * Static date helpers for XMLA-style specs. They map a date field's derived names to aggregation
 * types, locate date fields, find the date filter that applies to a field, and copy a rule-based
 * date range into request parameters. getDateFilter prefers the filter from a field binding and
 * otherwise falls back to the filter attached to the matching dimension element in the spec.
 * copyDateRange turns such a filter into concrete start and end dates.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DataSpecBindings;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDateFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.WidgetDataRequest;
import com.lorvotor.reportplus.datalayer.engine.BindingSupport;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public abstract class XmlaPretenderUtils
{
	/**
	 * Parameter keys written by copyDateRange.
	 */
	static public String START_DATE = "start-date";
	static public String END_DATE = "end-date";

	/**
	 * The keys are the field name itself plus the name followed by a dot and one of five suffixes,
	 * and the values are serialized aggregation types. Example: "OrderDate" maps
	 * "OrderDate.quarter" to QUARTER, and maps both "OrderDate.day" and "OrderDate" to DAY.
	 */
	static public HashMap fieldNameToAggregation(String dateFieldName)
	{
		String prefix = dateFieldName + ".";
		HashMap fieldNameToAggregation = new HashMap();
		fieldNameToAggregation.put(prefix + "year", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.YEAR));
		fieldNameToAggregation.put(prefix + "semester", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.SEMESTER));
		fieldNameToAggregation.put(prefix + "quarter", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.QUARTER));
		fieldNameToAggregation.put(prefix + "month", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.MONTH));
		fieldNameToAggregation.put(prefix + "day", DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.DAY));
		fieldNameToAggregation.put(dateFieldName, DashboardEnumSerialization.writeDateAggregationType(DashboardDateAggregationType.DAY));

		return fieldNameToAggregation;
	}

	/**
	 * Returns the first field in list order whose name is a key of a map from
	 * fieldNameToAggregation, or null if none is.
	 */
	static public Field dateField(ArrayList<Field> fieldList, HashMap fieldNameToAggregation)
	{
		for (Field field : fieldList)
		{
			if (fieldNameToAggregation.containsKey(field.getFieldName()))
				return field;
		}

		return null;
	}

	/**
	 * Matches the bare name or any dotted child, so "OrderDate" matches "OrderDate.month" but not
	 * "OrderDateX". The appended dot prevents that prefix collision.
	 */
	static public Field dateField(ArrayList<Field> fieldList, String dateFieldName)
	{
		String dateFieldNameDot = dateFieldName + ".";
		for (Field f : fieldList)
		{
			if (f.getFieldName().equals(dateFieldName) || f.getFieldName().startsWith(dateFieldNameDot))
				return f;
		}

		return null;
	}

	/**
	 * A field name missing from the map passes null to the deserializer.
	 */
	static public DashboardDateAggregationType dateAggregation(HashMap fieldNameToAggregation, String fieldName)
	{
		return DashboardEnumDeserialization.readDateAggregationType((String)fieldNameToAggregation.get(fieldName));
	}

	/**
	 * A bound field takes the filter from its binding, copied into a new XmlaDateFilter. If that
	 * filter is not a DateTimeFilter, the result is null and the spec is not consulted. An unbound
	 * field uses the XmlaDateFilter stored on the spec's dimension element with this unique name,
	 * if there is one.
	 */
	static public XmlaDateFilter getDateFilter(XmlaDataSpec xmlaSpec, TabularDataSpec spec, WidgetDataRequest request, String fieldName)
	{
		if (isFieldBound(spec, fieldName))
		{
			Field field = DashboardModelUtils.getField(spec.getFields(), fieldName);
			Filter filter = BindingSupport.getBindingFilterForField(request, field);
			if (filter instanceof DateTimeFilter)
			{
				DateTimeFilter dtFilter = (DateTimeFilter)filter;
				XmlaDateFilter xmlaFilter = new XmlaDateFilter();
				xmlaFilter.setCustomDateRange(dtFilter.getCustomDateRange());
				xmlaFilter.setFilterType(dtFilter.getFilterType());
				xmlaFilter.setRuleType(dtFilter.getRuleType());
				xmlaFilter.setCustomRule(dtFilter.getCustomRule());
				xmlaFilter.setSelectedValues(dtFilter.getSelectedValues());
				xmlaFilter.setIncludeToday(dtFilter.getIncludeToday());
				return xmlaFilter;
			}
			
			return null;
		}
		else
		{
			XmlaDimensionElement dateElement = getDateElement(xmlaSpec, fieldName);
			Filter filter = dateElement != null && dateElement.getXmlaFilter() != null ?
				dateElement.getXmlaFilter().getFilter() :
				null;
			return filter instanceof XmlaDateFilter ? (XmlaDateFilter)filter : null;
		}
	}

	/**
	 * True only when some binding's source is a FieldBindingSource naming this field. Null or
	 * empty bindings count as unbound.
	 */
	static private boolean isFieldBound(TabularDataSpec spec, String fieldName)
	{
		spec.getFields();
		DataSpecBindings bindings = spec.getBindings();
		ArrayList<Binding> bindingList = bindings == null ? null : bindings.getBindings();
		if (bindingList != null && bindingList.size() != 0)
		{
			for (Binding b : bindingList)
				if (b.getSource() instanceof FieldBindingSource && ((FieldBindingSource)b.getSource()).getFieldName().equals(fieldName))
					return true;
			return false;
		}
		else
			return false;
	}

	/**
	 * Searches filters, data filters, rows and columns in that order and returns the first hit. A
	 * filter entry therefore wins over a row or column entry with the same unique name.
	 */
	static private XmlaDimensionElement getDateElement(XmlaDataSpec spec, String uniqueName)
	{
		XmlaDimensionElement de;

		de = XmlaUtils.getElement(spec.getFilters(), uniqueName);
		if (de != null)
			return de;
		de = XmlaUtils.getElement(spec.getDataFilters(), uniqueName);
		if (de != null)
			return de;
		de = XmlaUtils.getElement(spec.getRows(), uniqueName);
		if (de != null)
			return de;
		de = XmlaUtils.getElement(spec.getColumns(), uniqueName);
		if (de != null)
			return de;

		return null;
	}

	/**
	 * Writes parameters only for an XmlaDateFilter of type FILTER_BY_RULE whose computed range has
	 * both ends. In every other case it returns and leaves parameters unchanged.
	 */
	static public void copyDateRange(Filter filter, NativeTypedDictionary parameters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
	{
		if (!(filter instanceof XmlaDateFilter))
			return;

		XmlaDateFilter dtFilter = (XmlaDateFilter)filter;
		if (dtFilter.getFilterType() != DashboardFilterEnumType.FILTER_BY_RULE)
			return;

		Calendar from = null;
		Calendar to = null;
		DateRange range = FilterUtility.computeDateTimeRange(dtFilter, 0, true, dataLayerContext, requestContext);
		if (range != null)
		{
			from = range.getFrom();
			to = range.getTo();
		}
		if (NativeNullableUtility.isNullDateTime(from) || NativeNullableUtility.isNullDateTime(to))
			return;

		parameters.setObjectValue(START_DATE, from);
		// The start date is stored as computed. The end date is stored after
		// NativeDateUtility.addToDate applies a -1 offset in its third position.
		parameters.setObjectValue(END_DATE, NativeDateUtility.addToDate(NativeNullableUtility.unwrapDateTime(to), 0, 0, -1, 0, 0));
	}
}
