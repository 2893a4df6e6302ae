package com.lorvotor.reveal.core;

/**
 * Names of optional features a connector may support. The two subquery names have the same string
 * values as the matching entries in Disabilities.
 */
public class Capabilities 
{
	/**
	* Connector supports an extended set of functions.
	*/
	public static String supportedFunctions = "Functions";
	/**
	* For data sources from this provider it is possible to use scalar subqueries in the filters.
	*/
	public static String scalarSubQueryForFilters = "ScalarSubQueryForFilters";
	/**
	* For data sources from this provider it is possible to use table subqueries in the filters.
	*/
	public static String tableSubQueryForFilters = "TableSubQueryForFilters";
}
