/*
 * Turns a data source item's parameters and a dashboard request into a GoogleAnalyticsDataObject
 * for a Reporting API v4 report query. buildDataObject sets the view id and the date range. For a
 * one-field request it adds that field and an optional contains filter. Otherwise it adds the
 * selected or configured dimensions and metrics, then parses a filter string in which ';' joins
 * AND terms and ',' joins OR terms. processWidgetFilters first puts the selected-field and widget
 * filter terms in front of that string. createFilterObject splits each term into field, operator
 * and value and builds a v4 dimension or metric filter from them.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import com.lorvotor.controls.DateUtility;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderBaseDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class GoogleAnalyticsDataObjectBuilder
{
	/**
	 * Built with a date-time, a date and a time pattern; here only formatDate is called, to write
	 * the start and end dates of the report range.
	 */
	NativeSqlBaseDateTimeFormatter _dateTimeFormatter = new NativeSqlBaseDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd", "HH:mm");
	
	
	/**
	 * Appends each entry of dmList to the data object's dimensions when isDimensions is true,
	 * otherwise to its metrics. In this class it is only called when the parameter key exists. The
	 * first branch casts each entry to String; the second adds the entries as they are.
	 */
	public void addDimensionsOrMetrics(GoogleAnalyticsDataObject dataObject, Object dmList, boolean isDimensions)
	{
		//create local references
		ArrayList dataObjectList = isDimensions ? dataObject.getDimensions() : dataObject.getMetrics();
		
		//handle the two kinds of incoming list
		if (dmList instanceof ArrayList)
		{
			ArrayList dmCPList = (ArrayList)dmList;
			for (int i = 0; i < dmCPList.size(); i++)
			{
				dataObjectList.add((String) dmCPList.get(i));
			}
		}
		else
		{
			Object listReferenceObject = (ArrayList)dmList;
			for (int i = 0; i < ((ArrayList)listReferenceObject).size(); i++)
			{
				dataObjectList.add(((ArrayList)listReferenceObject).get(i));
			}
		}
	}
	
	
	/**
	 * Returns true when dmList holds an entry exactly equal to fieldName; the comparison is
	 * case-sensitive and a null list gives false. Entries are cast to String, so the list must
	 * hold only strings. buildDataObject uses this to tell dimensions from metrics by checking the
	 * item's "dimensions" or "metrics" parameter.
	 */
	public boolean isFieldInList(Object dmList, String fieldName)
	{
		//handle the two kinds of incoming list
		if (dmList instanceof ArrayList)
		{
			ArrayList dmCPList = (ArrayList)dmList;
			for (int i = 0; i < dmCPList.size(); i++)
			{
				if (((String)dmCPList.get(i)).equals(fieldName))
				{
					return true;
				}
			}
		}
		else if (dmList != null)
		{
			Object listReferenceObject = (ArrayList)dmList;
			for (int i = 0; i < ((ArrayList)listReferenceObject).size(); i++)
			{
				if (((String)((ArrayList)listReferenceObject).get(i)).equals(fieldName))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/// <summary>
	/// Builds the Data Object of the HTTP request.
	/// </summary>
	/// <param name="request">The current data request.</param>
	/// <param name="dataRequestObject">A request object containing additional data</param>
	/// <param name="errorHandler">Error handler function.</param>
	/// <returns>The Data Object of the HTTP request, or null on error</returns>
	public GoogleAnalyticsDataObject buildDataObject(ProviderBaseDataRequest request,
		GoogleAnalyticsDataRequestObject dataRequestObject, DataLayerErrorBlock errorHandler)
	{
		GoogleAnalyticsDataObject dataObject = new GoogleAnalyticsDataObject();
		// A copy, so the widget filters added below do not pile up in the item on every build.
		NativeTypedDictionary parameters = request.getDataSourceItem().getParameters().clone();
		NativeTypedDictionary properties = request.getDataSourceItem().getProperties();
				
		// Only the exact property value "report" selects REPORT; any other string selects
		// PROFILES.
		dataObject.setResource(((String)properties.getObjectValue("Resource")).equals("report") ?
			GoogleAnalyticsResourceType.REPORT : GoogleAnalyticsResourceType.PROFILES);
		
		//verify valid ga:xxxxxxx query number
		if (!parameters.containsKey("ids"))
		{
			// The error goes to the callback and null is returned rather than thrown, so callers
			// must check the result for null.
			errorHandler.invoke(new ReportPlusError("Parameter 'ids' parameter is required"));
			return null;
		}
		
		//strip the ga: prefix
		dataObject.setViewId(((String)parameters.getObjectValue("ids")).replace("ga:", ""));
		
		//use the given date range, or default to 2005-01-01 up to January 1st of next year
		String startDateString;
		if (parameters.containsKey("start-date"))
		{
			// The parameter must hold a Calendar, or the cast fails.
			Calendar startDate = (Calendar)parameters.getObjectValue("start-date");
			startDateString = _dateTimeFormatter.formatDate(startDate);
		}
		else
		{
			//default start date
			Calendar startDate = NativeDateUtility.createDateForMonth(1, 1, 2005, 0, 0);
			startDateString = _dateTimeFormatter.formatDate(startDate);
		}
		String endDateString;
		if (parameters.containsKey("end-date"))
		{
			Calendar endDate = (Calendar)parameters.getObjectValue("end-date");
			endDateString = _dateTimeFormatter.formatDate(endDate);
		}
		else
		{
			//default end date, based on today's year
			Calendar todayDate = NativeDateUtility.now();
			// The default end is January 1 of the year after the current one, so every day of the
			// current year Y falls before the Y+1 end date.
			int todayDateYear = DateUtility.getYearForDate(todayDate);
			todayDateYear++;
			Calendar endDate = NativeDateUtility.createDateForMonth(1, 1, todayDateYear, 0, 0);
			endDateString = _dateTimeFormatter.formatDate(endDate);
		}
		// Both keys are set on every successful build, either from the parameters or from the
		// defaults.
		dataObject.getDateRanges().put("startDate", startDateString);
		dataObject.getDateRanges().put("endDate", endDateString);
		
		//check if this is a provider-field data request
		if (request instanceof ProviderFieldDataRequest)
		{
			// A field request asks for the values of one field, so only that field goes into the
			// query.
			String distinctFieldName = ((ProviderFieldDataRequest)request).getFieldName();
			
			//create a metric or a dimension
			boolean isDimension = isFieldInList(parameters.getObjectValue("dimensions"), distinctFieldName);
			
			if (isDimension)
			{
				dataObject.getDimensions().add(distinctFieldName);
				// The field is recorded as the dimension column only when the request object has
				// none yet; an existing entry is kept.
				if (dataRequestObject.getDimensionColumns().size() == 0)
				{
					dataRequestObject.getDimensionColumns().add(distinctFieldName);
				}
			}
			else
			{
				dataObject.getMetrics().add(distinctFieldName);
			}
			
			//are we filtering this?
			String searchTerm = ((ProviderFieldDataRequest)request).getSearchTerm();
			if (!StringHelper.isNullOrEmpty(searchTerm))
			{
				// The literal "=@" makes v4OperatorFromFilter return PARTIAL for a dimension, and
				// the not flag is false, so values are matched on containing the search term.
				GoogleAnalyticsFilterObjectBase filter = isDimension ?
					new GoogleAnalyticsDimensionFilterObject(distinctFieldName, false, v4OperatorFromFilter("=@", true), searchTerm, false) :
					new GoogleAnalyticsMetricFilterObject(distinctFieldName, false, v4OperatorFromFilter("=@", false), searchTerm, false);
				dataObject.getFilters().add(filter);
			}
		}
		else
		{
			//add special segment dimension
			if (parameters.containsKey("segment"))
			{
				dataObject.getSegments().add((String)parameters.getObjectValue("segment"));
			}
			
			//TODO:  need to validate selected fields against those specified in the dsi
			if (((ProviderDataRequest)request).getSelectedFields() != null)
			{
				for (int i = 0; i < ((ProviderDataRequest)request).getSelectedFields().size(); i++)
				{
					Field selectedField = ((ProviderDataRequest)request).getSelectedFields().get(i);
					// A selected field is a metric only when it appears in the item's "metrics"
					// parameter; otherwise it becomes a dimension. This is the reverse default of
					// the field-request branch above.
					boolean isMetric = isFieldInList(
						parameters.getObjectValue("metrics"), selectedField.getFieldName());
					
					if (isMetric)
					{
						dataObject.getMetrics().add(selectedField.getFieldName());
					}
					else
					{
						dataObject.getDimensions().add(selectedField.getFieldName());
					}
				}
			}
			else
			{
				// Without selected fields, the query takes every dimension and metric configured
				// in the item's parameters.
				if (parameters.containsKey("dimensions"))
				{
					addDimensionsOrMetrics(dataObject, parameters.getObjectValue("dimensions"), true);
				}
				
				if (parameters.containsKey("metrics"))
				{
					addDimensionsOrMetrics(dataObject, parameters.getObjectValue("metrics"), false);
				}
			}
			
			///add any Widget-added filters
			processWidgetFilters((ProviderDataRequest)request, parameters);
			
			/// Filters
			// syntax: ';' separates AND filters, ',' separates OR filters

			if (parameters.containsKey("filters"))
			{
				String filtersString = (String)parameters.getObjectValue("filters");
				// The dimensions and metrics must already be in the data object at this point,
				// because createFilterObject decides between metric and dimension by matching each
				// term against the metrics list.
				if (filtersString != null && filtersString.length() > 0)
				{
					//the and filters are split out
					String[] andFilters = NativeStringUtility.split(filtersString, ";");
					// Example: "ga:country==Spain,ga:country==France;ga:sessions>10" splits into
					// two AND terms. The first becomes one dimension filter that holds the second
					// comparison in its or-filters. The second becomes a metric filter when
					// ga:sessions is in the metrics list.
					if (andFilters.length > 1)
					{
						for (int andIndex = 0; andIndex < andFilters.length; andIndex++)
						{
							String andFilter = andFilters[andIndex];
							
							//the or filters are handled as a list with only one item in andFilters
							String[] orFilters = NativeStringUtility.split(andFilter, ",");
							if (orFilters.length > 1)
							{
								//create an or filter
								GoogleAnalyticsFilterObjectBase filterObjectBase = null;
								for (int j = 0; j < orFilters.length; j++)
								{
									// Unescaping happens after both splits, so a value that held
									// an escaped ',' or ';' keeps that character instead of being
									// cut at it.
									String orFilter = processFilterValueBack(orFilters[j]);
									// The first OR term becomes the filter object and later terms
									// go into its or-filter list, so one entry in getFilters
									// stands for the whole OR group.
									if (filterObjectBase == null)
									{
										filterObjectBase = createFilterObject(dataObject, orFilter);
									}
									else
									{
										filterObjectBase.getOrFilters().add(
											createFilterObject(dataObject, orFilter));
									}
								}
								dataObject.getFilters().add(filterObjectBase);
							}
							else
							{
								dataObject.getFilters().add(
									createFilterObject(dataObject, processFilterValueBack(orFilters[0])));
							}
						}
					}
					else
					{
						//the or filters are handled as a list with only one item in andFilters
						String[] orFilters = NativeStringUtility.split(filtersString, ",");
						// Without a ';' the whole string is a single AND term and is handled the
						// same way as each term in the loop above.
						if (orFilters.length > 1)
						{
							//create an or filter
							GoogleAnalyticsFilterObjectBase filterObjectBase = null;
							for (int orIndex = 0; orIndex < orFilters.length; orIndex++)
							{
								String orFilter = processFilterValueBack(orFilters[orIndex]);
								if (filterObjectBase == null)
								{
									filterObjectBase = createFilterObject(dataObject, orFilter);
								}
								else
								{
									filterObjectBase.getOrFilters().add(
										createFilterObject(dataObject, orFilter));
								}
							}
							dataObject.getFilters().add(filterObjectBase);
						}
						else
						{	
							dataObject.getFilters().add(
								createFilterObject(dataObject, processFilterValueBack(filtersString)));
						}
					}
				}
			}
		}
		
		return dataObject;
	}
	
	
	/// Adds the selected fields' filters and the widget filters to the "filters" parameter
	/// <param name="request"></param>
	/// <param name="parameters"></param>
	private void processWidgetFilters(ProviderDataRequest request, NativeTypedDictionary parameters)
	{
		//check this selected fields to any that aren't in the filters yet, process
		String selectedFieldsFilter = "";
		// Selected-field terms come only from fields that carry their own filter and are not
		// already among the widget filters.
		if (request.getSelectedFields() != null)
		{
			selectedFieldsFilter = generateSelectedFieldsFilter(request.getSelectedFields(), request.getFilters());
		}
		
		if (selectedFieldsFilter.length() > 0)
		{
			//if we've got some selected fields filters, should be applied with AND operator
			String filtersString = (String)parameters.getObjectValue("filters");
			if (filtersString == null || filtersString.length() == 0)
			{
				filtersString = selectedFieldsFilter;
			}
			else
			{
				// Selected-field terms go in front of the item's own filter, joined with ';', so
				// both sets of terms must hold.
				filtersString = selectedFieldsFilter + ";" + filtersString;
			}
			// buildDataObject reads this key back right after this method returns, to create the
			// filter objects.
			parameters.setObjectValue("filters", filtersString);
		}
		
		//check fields in the Widget Filters (these are applied as AND filters)
		String filterFieldFilter = "";
		String filterRuleFilter = "";
		if (request.getFilters() != null)
		{
			for (int i = 0; i < request.getFilters().size(); i++)
			{
				// This is reset for each field, so a filter type that yields nothing cannot re-add
				// the previous field's term.
				filterRuleFilter = "";
				Field filterField = request.getFilters().get(i);
				
				// Only rule filters and selected-values filters produce a term; other filter types
				// are skipped.
				if (filterField.getFilter().getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
				{
					filterRuleFilter = processFilterRule(filterField.getFilter(), filterField.getFieldName(),
						filterField.getFieldType());
				}
				else if (filterField.getFilter().getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
				{
					filterRuleFilter = processSelectedValues(filterField.getFilter(), filterField.getFieldName());
				}
				
				//add to big grouped AND filter string
				if (!StringHelper.isNullOrEmpty(filterRuleFilter))
				{
					if (filterFieldFilter.length() > 0)
					{
						// Terms from several widget fields are joined as AND terms, e.g.
						// "ga:country==Spain;ga:browser==Chrome".
						filterFieldFilter = filterFieldFilter + ";" + filterRuleFilter;
					}
					else
					{
						filterFieldFilter = filterRuleFilter;
					}
				}
			}
		}
		
		if (filterFieldFilter.length() > 0)
		{
			//if we've got some widget filters, should be applied with AND operator
			String filtersString = (String)parameters.getObjectValue("filters");
			if (filtersString == null || filtersString.length() == 0)
			{
				filtersString = filterFieldFilter;
			}
			else
			{
				// When the existing filter string equals the combined widget string, the parameter
				// is left unchanged, so the same terms are not sent twice.
				if (filtersString.equals(filterFieldFilter))
				{
					//protect against duplicate filters
					return;
				}
				// The final order is widget terms, then selected-field terms, then the item's own
				// filter, for example "ga:country==Spain;ga:deviceCategory==mobile;ga:source==x".
				filtersString = filterFieldFilter + ";" + filtersString;
			}
			parameters.setObjectValue("filters", filtersString);
		}
	}
	
	
	/**
	 * Returns a term only when the filter class matches the field type: a NumberFilter on a NUMBER
	 * field or a StringFilter on a STRING1 field. Any other pairing returns an empty string, which
	 * callers skip.
	 */
	private String processFilterRule(Filter filter, String fieldName, DashboardDataType fieldType)
	{
		if ((Object)filter instanceof NumberFilter)
		{
			if (fieldType == DashboardDataType.NUMBER)
			{
				return processNumericFilter((NumberFilter)(Object)filter, fieldName);
			}
		}
		else if (filter instanceof StringFilter)
		{
			if (fieldType == DashboardDataType.STRING1)
			{
				return processStringFilter((StringFilter)filter, fieldName);
			}
		}
		
		return "";
	}
	
	
	/**
	 * Joins one equality per selected value with ',', which buildDataObject later reads as an OR
	 * group. For example, values a and b on field f give "f==a,f==b". With no selected values the
	 * result is an empty string.
	 */
	private String processSelectedValues(Filter filter, String fieldName)
	{
		//build an OR filter from the selected values
		String filterString = "";				
		
		for (int j = 0; j < filter.getSelectedValues().size(); j++)
		{
			if (j > 0)
			{
				filterString += ",";
			}
			FilterValue filterValue = filter.getSelectedValues().get(j);
			filterString += fieldName + "==" + processFilterValue(filterValue.getValue());
		}
		
		return filterString;
	}
	
	
	
	/**
	 * Maps the four string rule types to the operators ==, =@, !@ and !=. A null value or any
	 * other rule type yields an empty string, so no term is added.
	 */
	private String processStringFilter(StringFilter filter, String fieldName)
	{
		if (filter.getValue() == null)
		{
			return "";
		}
		
		switch (filter.getRuleType())
		{
			case EQUALS:
				return fieldName + "==" + processFilterValue(filter.getValue());
			case CONTAINS:
				return fieldName + "=@" + processFilterValue(filter.getValue());
			case NOT_CONTAINS:
				return fieldName + "!@" + processFilterValue(filter.getValue());
			case NOT_EQUALS:
				return fieldName + "!=" + processFilterValue(filter.getValue());
		}
		
		return "";
	}
	
	
	/**
	 * Escapes ';' as %3B and ',' as %2C, so "a,b" becomes "a%2Cb" and cannot be taken for a
	 * separator when the filter string is split. processFilterValueBack reverses this after
	 * splitting. A null value becomes an empty string.
	 */
	private static String processFilterValue(Object value)
	{
		if (value == null)
		{
			return "";
		}
		
		String escaped = NativeStringUtility.replace(value.toString(), ";", "%3B");
		escaped = NativeStringUtility.replace(escaped, ",", "%2C");
		
		return escaped;
	}
	
	
	/**
	 * Reverses processFilterValue on a single term that has already been split, restoring ',' and
	 * ';' in its value.
	 */
	private static String processFilterValueBack(String value)
	{
		String result = NativeStringUtility.replace(value, "%2C", ",");
		result = NativeStringUtility.replace(result, "%3B", ";");
		
		return result;
	}
	
	
	private String processNumericFilter(NumberFilter filter, String fieldName)
	{
		// A value flagged as null produces no term.
		if (NativeDataLayerUtility.isNullDouble(filter.getValue()))
		{
			return "";
		}

		// The value is sent in plain decimal form, so 2.7 is sent as 2.7.
		String unwrappedValue = BigDecimal.valueOf(NativeDataLayerUtility.unwrapDouble(filter.getValue())).stripTrailingZeros().toPlainString();
		
		// unwrappedValue has no exponent and no trailing zeros: 100.0 gives "100" and 1.0E-7 gives
		// "0.0000001". Only the four above and below rules produce a term; any other rule type
		// returns an empty string.
		switch (filter.getRuleType())
		{
			case ABOVE_VALUE:
				return fieldName + ">" + unwrappedValue;
			case ABOVE_EQUALS_VALUE:
				return fieldName + ">=" + unwrappedValue;
			case BELOW_VALUE:
				return fieldName + "<" + unwrappedValue;
			case BELOW_EQUALS_VALUE:
				return fieldName + "<=" + unwrappedValue;
		}
		
		return "";
	}
	
	
	/**
	 * Builds an AND string, joined with ';', from selected fields that have their own filter and
	 * whose name is not among the widget filters, so a field already filtered by a widget is not
	 * constrained twice. Returns an empty string when no field qualifies.
	 */
	private String generateSelectedFieldsFilter(ArrayList<Field> selectedFields, ArrayList<Field> filters)
	{
		ArrayList filtersList = new ArrayList();
		
		String filterString = "";
		for (int i = 0; i < selectedFields.size(); i++)
		{
			filterString = "";
			Field selectedField = selectedFields.get(i);
			
			//ensure it's not already added to an active filter
			if (DashboardModelUtils.getField(filters, selectedField.getFieldName()) == null)
			{
				//ensure it's got a valid filter defined
				if (selectedField.getFilter() != null)
				{
					if (selectedField.getFilter().getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
					{
						filterString = processSelectedValues(selectedField.getFilter(), selectedField.getFieldName());
					}
					else if (selectedField.getFilter().getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
					{
						// Unlike processFilterRule, this does not check the field type; the
						// filter's class alone picks string or numeric handling.
						if (selectedField.getFilter() instanceof StringFilter)
						{
							filterString = processStringFilter((StringFilter)selectedField.getFilter(), selectedField.getFieldName());
						}
						else if ((Object)selectedField.getFilter() instanceof NumberFilter)
						{
							filterString = processNumericFilter((NumberFilter)(Object)selectedField.getFilter(), selectedField.getFieldName());
						}
					}
					
					if (filterString.length() > 0)
					{
						filtersList.add(filterString);
						filterString = "";
					}
				}
			}
		}
		
		// filterString is empty after the first loop, so the result is built only from the
		// collected terms: ["a==1", "b>2"] gives "a==1;b>2".
		for (int i = 0; i < filtersList.size(); i++)
		{
			if (i > 0)
			{
				filterString += ";";
			}
			
			filterString += (String)filtersList.get(i);
		}
		
		return filterString;
	}
	
	
	/**
	 * Turns one comparison term into a v4 filter object. It is a metric filter when the term
	 * starts with a name in the data object's metrics list. The operator gives the split point for
	 * field and value, and the not flag carries negation. Example: "ga:pagePath!@/blog" gives a
	 * dimension filter on ga:pagePath with not set, PARTIAL and value "/blog".
	 */
	private GoogleAnalyticsFilterObjectBase createFilterObject(GoogleAnalyticsDataObject dataObject,
		String filtersString)
	{
		GoogleAnalyticsFilterObjectBase filterObjectBase;
		boolean isMetric = isMetricField(dataObject, filtersString);
		String filterOperator = operatorFromFilter(filtersString);
		String fieldName = fieldFromFilter(filtersString, filterOperator);
		String filterValue = valueFromFilter(filtersString, filterOperator);
		String v4FilterOperator = v4OperatorFromFilter(filtersString, !isMetric);
		boolean hasNot = hasNotOperator(filtersString);
		if (isMetric)
		{
			filterObjectBase = new GoogleAnalyticsMetricFilterObject(fieldName, hasNot, v4FilterOperator,
				filterValue, false);
		}
		else
		{
			filterObjectBase = new GoogleAnalyticsDimensionFilterObject(fieldName, hasNot, v4FilterOperator,
				filterValue, false);
		}
		
		return filterObjectBase;
	}
	
	
	/**
	 * The first piece of the term split on its operator is the field name.
	 */
	private String fieldFromFilter(String filter, String filterOperator)
	{
		String[] result = NativeStringUtility.split(filter, filterOperator);
		
		return result[0];
	}
	
	
	/**
	 * The last piece is the value, so "ga:sessions>10" split on ">" yields "10".
	 */
	private String valueFromFilter(String filter, String filterOperator)
	{
		String[] result = NativeStringUtility.split(filter, filterOperator);
		
		return result[result.length-1];
	}
	
	
	/**
	 * Negation is read from the term itself: !=, !@ and !~ set the not flag.
	 */
	private boolean hasNotOperator(String filter)
	{
		if (NativeStringUtility.contains(filter, "!=") ||
			NativeStringUtility.contains(filter, "!@") ||
			NativeStringUtility.contains(filter, "!~"))
		{
			return true;
		}
		
		return false;
	}
	
	
	private boolean isDimensionField(GoogleAnalyticsDataObject dataObject, String filter)
	{
		boolean result = false;
		for (int i = 0; i < dataObject.getDimensions().size(); i++)
		{
			String dimensionField = (String)dataObject.getDimensions().get(i);
			if (NativeStringUtility.startsWith(filter, dimensionField))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * A term counts as a metric filter when it starts with any metric name already in the data
	 * object; a term for a field not in that list is treated as a dimension.
	 */
	private boolean isMetricField(GoogleAnalyticsDataObject dataObject, String filter)
	{
		boolean result = false;
		for (int i = 0; i < dataObject.getMetrics().size(); i++)
		{
			String metricField = (String)dataObject.getMetrics().get(i);
			if (NativeStringUtility.startsWith(filter, metricField))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Two-character comparisons are tested before the single > and <, so "ga:sessions>=5" yields
	 * ">=" rather than ">". Returns null when no known operator appears in the term.
	 */
	private String operatorFromFilter(String filter)
	{
		if (NativeStringUtility.contains(filter, "=="))
		{
			return "==";
		}
		else if (NativeStringUtility.contains(filter, "!="))
		{
			return "!=";
		}
		else if (NativeStringUtility.contains(filter, ">="))
		{
			return ">=";
		}
		else if (NativeStringUtility.contains(filter, "<="))
		{
			return "<=";
		}
		else if (NativeStringUtility.contains(filter, ">"))
		{
			return ">";
		}
		else if (NativeStringUtility.contains(filter, "<"))
		{
			return "<";
		}
		else if (NativeStringUtility.contains(filter, "=@"))
		{
			return "=@";
		}
		else if (NativeStringUtility.contains(filter, "!@"))
		{
			return "!@";
		}
		else if (NativeStringUtility.contains(filter, "=~"))
		{
			return "=~";
		}
		else if (NativeStringUtility.contains(filter, "!~"))
		{
			return "!~";
		}
		
		return null;
	}
	
	
	/**
	 * Maps a term to a v4 match type. For dimensions, == and != give EXACT, =@ and !@ give
	 * PARTIAL, and =~ and !~ give REGEXP; for metrics, == and != give EQUAL. Negated forms share
	 * the type of the positive form because hasNotOperator carries the negation separately.
	 */
	private String v4OperatorFromFilter(String filter, boolean isDimension)
	{
		if (isDimension)
		{
			if (NativeStringUtility.contains(filter, "=="))
			{
				return "EXACT";
			}
			else if (NativeStringUtility.contains(filter, "!="))
			{
				return "EXACT";
			}
			else if (NativeStringUtility.contains(filter, "=@"))
			{
				return "PARTIAL";
			}
			else if (NativeStringUtility.contains(filter, "!@"))
			{
				return "PARTIAL";
			}
			else if (NativeStringUtility.contains(filter, "=~"))
			{
				return "REGEXP";
			}
			else if (NativeStringUtility.contains(filter, "!~"))
			{
				return "REGEXP";
			}
		}
		else //metric filter options
		{
			if (NativeStringUtility.contains(filter, "=="))
			{
				return "EQUAL";
			}
			else if (NativeStringUtility.contains(filter, "!="))
			{
				return "EQUAL";
			}
			else if (NativeStringUtility.contains(filter, ">"))
			{
				return "GREATER_THAN";
			}
			else if (NativeStringUtility.contains(filter, "<"))
			{
				return "LESS_THAN";
			}
			else if (NativeStringUtility.contains(filter, ">="))
			{
				return "GREATER_THAN";
			}
			else if (NativeStringUtility.contains(filter, "<="))
			{
				return "LESS_THAN";
			}
		}
			
		return null;
	}
}
