/*
 * Describes one filter condition on a named dimension. The constructor passes the negation flag,
 * comparison operator, filter value and case flag to the base class, then stores the dimension
 * name.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsDimensionFilterObject extends GoogleAnalyticsFilterObjectBase
{
	private String _dimensionName;
	
	public String setDimensionName(String value)
	{
		this._dimensionName = value;
		return value;
	}
	
	public String getDimensionName()
	{
		return this._dimensionName;
	}
	
	public GoogleAnalyticsDimensionFilterObject(String dimension, boolean notOperator, String comparisonOperator, String filter, boolean caseSensitiveFilter)
	{
		super(notOperator, comparisonOperator, filter, caseSensitiveFilter);
		
		this.setDimensionName(dimension);
	}
}
