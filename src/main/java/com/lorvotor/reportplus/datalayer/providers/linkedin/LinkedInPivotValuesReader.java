/*
 * Tells the REST reader where a field's value sits in a LinkedIn response: under the key
 * /pivotValues/<n>, where n is the field's position in the statistics pivots list stored by
 * LinkedInPivotSParameter.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadDynamicConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInPivotValuesReader implements IFieldJsonReadDynamicConfiguration
{
	@Override
	public HashMap configuration(RestApiProviderField field, RestApiExecution rae)
	{
		ArrayList pivotValues = (ArrayList)rae.getBuildUrlContext().getUrlParameterValues().get(LinkedInPivotSParameter.p_PIVOTS);
		// The position of the projection name in the stored list is used, e.g. pivots [ACCOUNT,
		// CAMPAIGN] give 1 for CAMPAIGN. In analytics mode no list is stored, so 0 is used.
		int position = (pivotValues != null) ? ArrayUtility.arrayContains(field.getProjectionName(), pivotValues) : 0; // Default = 0 (in general case only one pivotValue is returned)
		HashMap cfgJson = new HashMap();
		cfgJson.put("key", "/pivotValues/" + position);
		return cfgJson;
	}

	@Override
	public Object create(HashMap json)
	{
		return new LinkedInPivotValuesReader();
	}
}
