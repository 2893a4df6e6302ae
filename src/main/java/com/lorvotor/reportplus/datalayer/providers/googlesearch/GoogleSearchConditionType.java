/*
 * Lists the kinds of filter condition for search filters, each with a fixed integer code from 0 to
 * 7. valueOf(int) maps a code back to its constant.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

public enum GoogleSearchConditionType
{
	CONTAINS(0),
	ENDS_WITH(1),
	EQUALS(2),
	DOES_NOT_CONTAIN(3),
	DOES_NOT_EQUAL(4),
	STARTS_WITH(5),
	SELECT_VALUES(6),
	NONE(7);
	
	private int _value;
	private GoogleSearchConditionType(int value)
	{
		_value = value;
	}
	
	public int getValue()
	{
		return _value;
	}
	
	/**
	 * An int overload next to the enum's own valueOf(String). A code outside 0–7, such as 9,
	 * returns __DEFAULT.
	 */
	public static GoogleSearchConditionType valueOf(int value)
	{
		switch (value)
		{
			case 0:
				return CONTAINS;
			case 1:
				return ENDS_WITH;
			case 2:
				return EQUALS;
			case 3:
				return DOES_NOT_CONTAIN;
			case 4:
				return DOES_NOT_EQUAL;
			case 5:
				return STARTS_WITH;
			case 6:
				return SELECT_VALUES;
			case 7:
				return NONE;	
		}
		
		return __DEFAULT;
	}
	
	/**
	 * Set to CONTAINS, and returned by valueOf(int) for unknown codes.
	 */
	public static final GoogleSearchConditionType __DEFAULT = CONTAINS;
}
