/*
 * Numbers the sort directions 0 to 2. valueOf(int) maps a number back to its constant and falls
 * back to ASCENDING for anything else, so -1 and 3 both give ASCENDING.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public enum GoogleAnalyticsSortDirection
{
	ASCENDING(0),
	DESCENDING(1),
	NONE(2);
	
	private int _value;
	
	GoogleAnalyticsSortDirection(int value)
	{
		this._value = value;
	}
	
	public int getValue()
	{
		return this._value;
	}
	
	public static final GoogleAnalyticsSortDirection __DEFAULT = ASCENDING;
	
	public static GoogleAnalyticsSortDirection valueOf(int value)
	{
		switch(value)
		{
		case 0:
			return ASCENDING;
		case 1:
			return DESCENDING;
		case 2:
			return NONE;
		default:
			return __DEFAULT;
		}
	}
}
