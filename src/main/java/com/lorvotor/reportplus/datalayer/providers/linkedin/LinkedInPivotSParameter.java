/*
 * Chooses the LinkedIn query mode for a request from the fields selected for fetching. process()
 * reads each selected field's projection parameter name. A single field declaring "pivot" selects
 * analytics mode, with an optional projection. Any number of "pivots" fields select statistics
 * mode, and mixing the two is reported as an error. The choice is stored in the shared URL
 * parameter map, which buildUrl later turns into query parameters, so process must run first.
 * LinkedInPivotValuesReader reads the same pivots list back.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkedInPivotSParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory
{
	private static String p_Q = "q";
	private static String p_PIVOT = "pivot";
	public static String p_PIVOTS = "pivots";
	private static String p_PROJECTION = "projection";
	
	// The main goal is to set:
	//		Q = analytics, pivot=... , projection=...
	//	or	Q = statistics, pivots=List(...)
	// If can't set it, false is returned
	@Override
	public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler)
	{
		String analyticsPivot = null; // The selected dimension can be only one (all fields have the "pivot" parameter)
		ArrayList statisticsPivots = new ArrayList();
		ArrayList<String> selectedApiFields = buildUrlContext.getNamesOfFieldsToFetch();
		
		for(String apiFieldName : selectedApiFields)
		{
			RestApiProviderField apiField = buildUrlContext.getConfiguration().field(apiFieldName);
			// Fields whose projection parameter name is neither "pivot" nor "pivots" are ignored
			// and do not affect the mode.
			if("pivot".equals(apiField.getProjectionParameterName()))
			{
				// A pivot field is accepted only while nothing has been chosen yet, so a second
				// pivot field, or a pivot field after any pivots field, fails.
				if (analyticsPivot == null && statisticsPivots.size() == 0)
				{
					analyticsPivot = apiFieldName;
				}
				else  // Incompatibility problem
				{
					errorHandler.invoke(new ReportPlusError("The selected dimensions cannot be used together."));
					return false;
				}
			}
			else if("pivots".equals(apiField.getProjectionParameterName()))
			{
				// Pivots fields accumulate in selection order, e.g. fields A then B give the list
				// [A, B]. They fail only after a pivot field has been chosen.
				if (analyticsPivot == null)
				{
					statisticsPivots.add(apiFieldName);
				}
				else  // Incompatibility problem
				{
					errorHandler.invoke(new ReportPlusError("The selected dimensions cannot be used together."));
					return false;
				}
			}
		}

		HashMap urlParams = buildUrlContext.getUrlParameterValues();
		if(analyticsPivot != null)
		{
			urlParams.put(p_Q, "analytics");
			urlParams.put(p_PIVOT, analyticsPivot);

			RestApiProviderField apiField = buildUrlContext.getConfiguration().field(analyticsPivot);
			// The projection comes from the pivotValuesProjection key of the field's custom props.
			// It is skipped when there are no custom props or when the value unwraps to null.
			Object pivotValuesProjection =
					(apiField.getCustomProps() != null)
					? NativeNullableUtility.unwrapNull(JsonUtility.loadString(apiField.getCustomProps(), "pivotValuesProjection"))
					: null;
			if(pivotValuesProjection != null)
			{
				urlParams.put(p_PROJECTION, pivotValuesProjection);
			}
		}
		else
		{
			if (statisticsPivots.size() == 0)
			{
				statisticsPivots.add("ACCOUNT"); // Default is by Account
			}
			urlParams.put(p_Q, "statistics");
			urlParams.put(p_PIVOTS, statisticsPivots);
		}
		return true;
	}

	@Override
	public void buildUrl(HashMap urlParameterValues, HashMap queryParameters)
	{
		queryParameters.put(p_Q, urlParameterValues.get(p_Q)); // set "analytics" or "statistics"
		Object pivot = urlParameterValues.get(p_PIVOT);
		if(pivot != null) // For analytics
		{
			queryParameters.put(p_PIVOT, pivot);
			Object projection = urlParameterValues.get(p_PROJECTION);
			if(projection != null)
				queryParameters.put(p_PROJECTION, projection);
		}
		else // For statistics
		{
			Object pivots = urlParameterValues.get(p_PIVOTS);
			// The stored list is joined with commas, e.g. [ACCOUNT] becomes List(ACCOUNT) and [A,
			// B] becomes List(A,B).
			queryParameters.put(p_PIVOTS, "List(" + ArrayUtility.join((ArrayList)pivots, ",") + ")");
		}
	}

	@Override
	public RestApiRequestParameter restApiRequestParameter(HashMap json)
	{
		// Returns a fresh instance each time, and the json argument is not read.
		return new LinkedInPivotSParameter();
	}
}
