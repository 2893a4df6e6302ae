/*
 * Treats a HashMap as a set of disabled-feature names: adding stores the name with an empty value,
 * and the lookup accepts a null map.
 */
package com.lorvotor.reportplus.datalayer.providers;

import java.util.HashMap;

public class XmlaPretenderDisabilities
{
	static public String dateAggregationWithNonAggregableMetrics = "DateAggregationWithNonAggregableMetrics";

	static public void addDisability(HashMap disabilities, String disability)
	{
		disabilities.put(disability, "");
	}

	static public boolean hasDisability(HashMap disabilities, String disability)
	{
		return disabilities != null && disabilities.containsKey(disability);
	}
}
