/*
 * Numbers two resource kinds as 0 and 1. valueOf(int) maps a number back to its constant and
 * returns PROFILES for any other number, so 7 gives PROFILES.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public enum GoogleAnalyticsResourceType
{
	PROFILES(0),
	REPORT(1);
	private int _value;
	
	GoogleAnalyticsResourceType(int value)
	{
		this._value = value;
	}
	
	public int getValue()
	{
		return this._value;
	}
	
	public static final GoogleAnalyticsResourceType __DEFAULT = PROFILES;
	
	public static GoogleAnalyticsResourceType valueOf(int value)
	{
		switch(value)
		{
		case 0:
			return PROFILES;
		case 1:
			return REPORT;
		}
		
		return __DEFAULT;
	}
}
