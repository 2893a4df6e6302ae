/*
 * Builds the JSON read configuration for each search analytics field. The field's value is read
 * from "/keys/<n>", where n is its position among the dimension fields of the current request.
 * Date fields and the country-name field also get a value converter. The dimension list is rebuilt
 * from the build context on every call.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadDynamicConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleSearchAnalyticsDimensionReader implements IFieldJsonReadDynamicConfiguration
{
	public HashMap configuration(RestApiProviderField field, RestApiExecution rae)
	{
		ArrayList dimensions = buildDimensionsList(rae.getBuildUrlContext().getNamesOfFieldsToFetch(), rae.getBuildUrlContext().getConfiguration());
		// The position follows the order of the fields to fetch, counting dimensions only. For
		// example, fields [date, query, clicks] with date and query as dimensions give "/keys/1"
		// for query. A field that is not found gives -1.
		int position = ArrayUtility.arrayContains(field.getProjectionName(), dimensions);
		
		HashMap cfgJson = new HashMap();
		cfgJson.put("key", "/keys/" + position);
		// Uses a prefix match, so any internal name that begins with DATE_FIELD gets the date
		// parser.
		if (NativeStringUtility.startsWith(field.getInternalName(), GoogleSearchProviderModel.DATE_FIELD))
		{
			cfgJson.put("valueConverter", new GoogleSearchDateParser());
		}
		else if (field.getInternalName().equals(GoogleSearchProviderModel.COUNTRY_NAME_FIELD))
		{
			cfgJson.put("valueConverter", new GoogleSearchCountryNameValueConverter());
		}
		
		return cfgJson;
	}

	/**
	 * Looks up each selected field through fieldByInternalName and keeps the projection names of
	 * dimension fields in selection order, duplicates included.
	 */
	private ArrayList buildDimensionsList(ArrayList<String> selectedFields, RestApiConfiguration configuration)
	{
		ArrayList dimensions = new ArrayList();
		for (int i = 0; i < selectedFields.size(); i++)
		{
			String name = selectedFields.get(i);
			RestApiProviderField field = configuration.fieldByInternalName(name);
			if (field.getIsDimension()) dimensions.add(field.getProjectionName());
		}
		return dimensions;
	}
	/**
	 * Ignores the JSON and returns a new instance, which lets the object serve as the
	 * "dimension-reader" prototype registered by the provider.
	 */
	public Object create(HashMap json)
	{
		return new GoogleSearchAnalyticsDimensionReader();
	}
}
