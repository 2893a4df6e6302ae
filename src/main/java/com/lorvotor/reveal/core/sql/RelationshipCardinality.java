/*
 * Lists the cardinalities of a relationship between two tables, and gives each one a fixed integer
 * code used for conversion.
 */
package com.lorvotor.reveal.core.sql;

public enum RelationshipCardinality
{
	UNKNOWN(0),
	MANY_TO_ONE(1),
	ONE_TO_ONE(2),
	MANY_TO_MANY(3),
	ONE_TO_MANY(4);
	
	private int _value;

	public static final RelationshipCardinality __DEFAULT = UNKNOWN;
	
	private RelationshipCardinality(int value)
	{
		_value = value;
	}
	
    public int getValue()
    {
    	return _value;
    }
    
    /**
     * Converts codes 0 to 4 to their constants; any other code, such as -1 or 9, falls back to
     * __DEFAULT, which is UNKNOWN, instead of throwing.
     */
    public static RelationshipCardinality valueOf(int value)
    {
        switch(value)
        {
			case 0: return UNKNOWN;
			case 1: return MANY_TO_ONE;
			case 2: return ONE_TO_ONE;
			case 3: return MANY_TO_MANY;
			case 4: return ONE_TO_MANY;
			default: return __DEFAULT;
        }
    }
}
