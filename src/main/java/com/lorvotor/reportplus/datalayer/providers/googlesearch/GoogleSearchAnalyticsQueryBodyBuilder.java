/*
 * Builds the JSON request body for a search analytics query from the build context. It adds the
 * start and end dates from the date-range URL parameters, then the requested dimensions, then the
 * filter groups from GoogleSearchFilterBuilder. The result is serialized with convertToString.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRequestBodyProducer;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.ArrayList;
import java.util.Calendar;

public class GoogleSearchAnalyticsQueryBodyBuilder implements IRequestBodyProducer
{
	/**
	 * Formats dates as yyyy-MM-dd, so the fifth of March is written as its year followed by
	 * "-03-05".
	 */
	private NativeSqlBaseDateTimeFormatter _dateTimeFormatter = new NativeSqlBaseDateTimeFormatter(null, "yyyy-MM-dd", null);
	public String body(BuildUrlContext raex)
	{
		CPJSONObject json = new CPJSONObject();
		buildDateRange(raex, json);
		buildDimensions(raex, json);
		buildFilters(raex, json);
		
		return json.convertToString();
	}
	/**
	 * Wraps each entry of the context's filter map in a new Field that carries only the name and
	 * the filter, because the filter builder works on Field objects. "dimensionFilterGroups" is
	 * added only when the builder returns a non-null list.
	 */
	private void buildFilters(BuildUrlContext raex, CPJSONObject json)
	{
		GoogleSearchFilterBuilder filterBuilder = new GoogleSearchFilterBuilder();
		ArrayList<String> fieldNames = NativeDataLayerUtility.getCPDictionaryKeys(raex.getFiltersByFieldName());
		ArrayList<Field> filters = new ArrayList<Field>();
		for (String fieldName : fieldNames)
		{
			Filter currentValue = (Filter)raex.getFiltersByFieldName().get(fieldName);
			Field currentField = new Field();
			currentField.setFieldName(fieldName);
			currentField.setFilter(currentValue);
			filters.add(currentField);
		}
		
		filterBuilder.processFilters(filters);
		ArrayList filterGroups = filterBuilder.getDimensionFilterGroupsJson();
		if (filterGroups != null) json.add("dimensionFilterGroups", filterGroups);
	}
	/**
	 * Both calendars come from the URL parameter values under the DATE_RANGE_START and
	 * DATE_RANGE_END keys.
	 */
	private void buildDateRange(BuildUrlContext raex, CPJSONObject json)
	{
		Calendar startDate = (Calendar)raex.getUrlParameterValues().get(GoogleSearchProviderModel.DATE_RANGE_START);
		Calendar endDate = (Calendar)raex.getUrlParameterValues().get(GoogleSearchProviderModel.DATE_RANGE_END);
		json.setValueForKey("startDate", _dateTimeFormatter.formatDate(startDate));
		json.setValueForKey("endDate", _dateTimeFormatter.formatDate(endDate));
	}
	/**
	 * Only fields marked for projection count, and each projection name is added once. For
	 * example, two fields that share the projection name "date" give a single "date" entry. With
	 * no such field, the "dimensions" key is left out.
	 */
	private void buildDimensions(BuildUrlContext raex, CPJSONObject json)
	{
		ArrayList dimensions = new ArrayList();
		ArrayList<String> fieldsToFetch = raex.getNamesOfFieldsToFetch();
		for (int i = 0; i < fieldsToFetch.size(); i++)
		{
			String fieldName = fieldsToFetch.get(i);
			RestApiProviderField field = raex.getConfiguration().fieldByInternalName(fieldName);
			if (field.getIncludeInProjection())
			{
				if (ArrayUtility.arrayContains(field.getProjectionName(), dimensions) == -1)
				{
					dimensions.add(field.getProjectionName());
				}
			}
		}
		
		if (dimensions.size() > 0) json.setValueForKey("dimensions", dimensions);
	}
}
