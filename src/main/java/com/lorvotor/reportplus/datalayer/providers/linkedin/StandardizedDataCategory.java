/*
 * Enumerates standardized data categories with stable integer codes that convert in both
 * directions.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

public enum StandardizedDataCategory {
	FUNCTIONS (0),
	INDUSTRIES (1),
	GEO (2),
	SENIORITIES (3),
	TITLES (4),
	ORGANIZATIONS (5),
	UNKNOWN (6);
	; 


	private int _value;

	StandardizedDataCategory(int value)
	{
		_value = value;
	}
	
	public int getValue()
	{
		return _value;
	}
	
	/**
	 * Maps a code back to its constant. Any code outside 0 to 6, such as -1 or 7, yields
	 * __DEFAULT, which is FUNCTIONS.
	 */
	public static StandardizedDataCategory valueOf(int value)
	{
		switch (value)
		{
		case 0 : return FUNCTIONS;
		case 1 : return INDUSTRIES;
		case 2 : return GEO;
		case 3 : return SENIORITIES;
		case 4 : return TITLES;
		case 5 : return ORGANIZATIONS;
		case 6 : return UNKNOWN;
		default : return __DEFAULT;
		}
	}

	public static final StandardizedDataCategory __DEFAULT = FUNCTIONS; 

}
