/*
 * Names the placeholder styles a dialect uses for query parameters, each with an integer code; the
 * builder defaults to POSITIONAL, while this enum's own __DEFAULT is NONE.
 */
package com.lorvotor.reveal.core.sql;

public enum SqlParameterPlaceholderType
{
	NONE(0),
	POSITIONAL(1),
	NAMED(2);
	
	private int _value;
	
	public static final SqlParameterPlaceholderType __DEFAULT = NONE;
	
	private SqlParameterPlaceholderType(int value)
	{
		_value = value;
	}
	
    public int getValue()
    {
    	return _value;
    }
    
    /**
     * An unknown code, such as 3, returns NONE.
     */
    public static SqlParameterPlaceholderType valueOf(int value)
    {
        switch(value)
        {
			case 0: return NONE;
			case 1: return POSITIONAL;
			case 2: return NAMED;
			default: return __DEFAULT;
        }
    }
}
