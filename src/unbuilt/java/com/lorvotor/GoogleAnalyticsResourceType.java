/*
 * Lists two Google Analytics resource kinds, each with a fixed integer code. valueOf(int) maps 0
 * and 1 back to them and returns __DEFAULT, which is PROFILES, for any other code such as 7.
 */
package com.lorvotor;

/**
 The type of resource to access.
*/
public enum GoogleAnalyticsResourceType
{
	/**
	 Access accounts.
	*/
	PROFILES (0),
	/**
	 Generate reports.
	*/
	REPORT (1),
	;
	private int _value;

	GoogleAnalyticsResourceType(int value)
	{
		this._value = value;
	}

	public int getValue() { return this._value; }
	public static GoogleAnalyticsResourceType valueOf(int value)
	{
		switch (value)
		{
			case 0:
				return PROFILES;
			case 1:
				return REPORT;
		}
		return __DEFAULT;
	}

	public static final GoogleAnalyticsResourceType __DEFAULT = PROFILES;
}
