/*
 * Enumerates how rows of two related tables correspond, each constant carrying a fixed integer
 * code for conversion to and from numbers.
 */
package com.lorvotor.reveal.core.db;

@SuppressWarnings("all")
public enum RelationshipCardinality
{
	UNKNOWN(0), MANY_TO_ONE(1), ONE_TO_ONE(2), MANY_TO_MANY(3), ONE_TO_MANY(4);
	
	private int _value;
	private RelationshipCardinality(int value) { _value = value; }
	public int getValue() { return _value; }
	public static final RelationshipCardinality __DEFAULT = UNKNOWN;
	/**
	 * Maps an integer code back to its constant; any code outside 0 to 4, such as 7 or -1, yields
	 * UNKNOWN.
	 */
	public static RelationshipCardinality valueOf(int value) { switch(value) { case 0: return UNKNOWN; case 1: return MANY_TO_ONE; case 2: return ONE_TO_ONE; case 3: return MANY_TO_MANY; case 4: return ONE_TO_MANY; default: return __DEFAULT; } } 
}
