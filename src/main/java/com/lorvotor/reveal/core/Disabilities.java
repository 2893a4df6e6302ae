/*
 * Names features a connector does not support and records them as keys in a map. Only the key
 * matters, and the stored value is always an empty string. Aggregation types become keys by
 * prefixing their serialized name, so a disabled type sits alongside the fixed names.
 */
package com.lorvotor.reveal.core;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;

import java.util.HashMap;

public class Disabilities
{
	public static String queries = "Queries";
	public static String sorting = "Sorting";
	public static String scalarSubQueryForFilters = "ScalarSubQueryForFilters";
	public static String tableSubQueryForFilters = "TableSubQueryForFilters";

	public static String postSummarizationFilters = "PostSummarizationFilters";
	/**
	* If set, text equality/inequality filters are case sensitive.
	*/
	public static String noCaseCollation = "NoCaseCollation";

	public static String aggregationTypeDisability(DashboardAggregationType aggregationType)
	{
		return "AggregationType_" + DashboardEnumSerialization.writeAggregationType(aggregationType);
	}

	/**
	 * A name added twice just overwrites its entry, so repeated calls leave one key.
	 */
	public static void addDisability(HashMap disabilities, String disability)
	{
		disabilities.put(disability, "");
	}

	public static void addAggregationTypeDisability(HashMap disabilities, DashboardAggregationType aggregationType)
	{
		addDisability(disabilities, aggregationTypeDisability(aggregationType));
	}
}
