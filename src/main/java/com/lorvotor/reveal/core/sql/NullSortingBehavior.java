/*
 * Records how a database orders nulls by default, and ties each constant to a fixed integer code.
 */
package com.lorvotor.reveal.core.sql;

public enum NullSortingBehavior
{
	UNKNOWN(0),
	NULL_IS_SMALLEST_VALUE(1);
	
	private int _value;

	public static final NullSortingBehavior __DEFAULT = UNKNOWN;
	
	private NullSortingBehavior(int value)
	{
		_value = value;
	}
	
    public int getValue()
    {
    	return _value;
    }
    
    /**
     * Maps an integer code back to a constant; an unknown code, such as 5, gives UNKNOWN rather
     * than an exception.
     */
    public static NullSortingBehavior valueOf(int value)
    {
        switch(value)
        {
			case 0: return UNKNOWN;
			case 1: return NULL_IS_SMALLEST_VALUE;
			default: return __DEFAULT;
        }
    }
}
