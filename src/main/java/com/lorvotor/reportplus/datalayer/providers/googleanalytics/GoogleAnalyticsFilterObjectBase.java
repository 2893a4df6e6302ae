/*
 * Holds the parts of a filter condition that dimension and metric filters share: the comparison
 * operator, the value to compare against, a negation flag, a case-sensitivity flag and a list of
 * alternative filters. Each setter stores its argument and returns it unchanged, so a call can be
 * used inside an expression.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import java.util.ArrayList;

public class GoogleAnalyticsFilterObjectBase
{
	private String _operator;
	private String _filterValue;
	private boolean _not;
	private boolean _caseSensitive;
	private ArrayList _orFilters;
	
	public String setOperator(String value)
	{
		this._operator = value;
		return value;
	}
	
	public String getOperator()
	{
		return this._operator;
	}
	
	public String setFilterValue(String value)
	{
		this._filterValue = value;
		return value;
	}
	
	public String getFilterValue()
	{
		return this._filterValue;
	}
	
	public boolean setNot(boolean value)
	{
		this._not = value;
		return value;
	}
	
	public boolean getNot()
	{
		return this._not;
	}
	
	public boolean setCaseSensitive(boolean value)
	{
		this._caseSensitive = value;
		return value;
	}
	
	public boolean getCaseSensitive()
	{
		return this._caseSensitive;
	}
	
	public ArrayList setOrFilters(ArrayList value)
	{
		this._orFilters = value;
		return value;
	}
	
	public ArrayList getOrFilters()
	{
		return this._orFilters;
	}
	
	public GoogleAnalyticsFilterObjectBase(boolean notOperator, String comparisonOperator, String filter, boolean caseSensitiveFilter)
	{
		this.setOperator(comparisonOperator);
		this.setFilterValue(filter);
		this.setNot(notOperator);
		this.setCaseSensitive(caseSensitiveFilter);
		// Every filter starts with an empty alternatives list rather than null, so the list from
		// getOrFilters can be added to right after construction.
		this.setOrFilters(new ArrayList());
	}
}
