/*
 * Describes one filter condition on a named metric. The base constructor stores the negation flag,
 * operator, filter value and case flag, and then this class stores the metric name.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsMetricFilterObject extends GoogleAnalyticsFilterObjectBase
{
	private String _metricName;
	
	public String setMetricName(String value)
	{
		this._metricName = value;
		return value;
	}
	
	public String getMetricName()
	{
		return this._metricName;
	}
	
	public GoogleAnalyticsMetricFilterObject(String metric, boolean notOperator, String comparisonOperator, String filter, boolean caseSensitiveFilter)
	{
		super(notOperator, comparisonOperator, filter, caseSensitiveFilter);
		
		this.setMetricName(metric);
	}
}
