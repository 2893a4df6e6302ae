/*
 * Lists the operators a ComparisonNode can use, each with an integer code; valueOf maps codes 0 to
 * 5 back to constants and any other code, such as 9, to EQUALS.
 */
package com.lorvotor.reveal.core.query;

public enum ComparisonOperator
{
	EQUALS(0), GREATER_THAN(1), LESS_THAN(2), GREATER_THAN_OR_EQUAL(3), LESS_THAN_OR_EQUAL(4), NOT_EQUALS(5);
	
	
	private int _value;
	private ComparisonOperator(int value) { _value = value; }
	public int getValue() { return _value; }
	public static final ComparisonOperator __DEFAULT = EQUALS;
	public static ComparisonOperator valueOf(int value) { switch(value) { case 0: return EQUALS; case 1: return GREATER_THAN; case 2: return LESS_THAN; case 3: return GREATER_THAN_OR_EQUAL; case 4: return LESS_THAN_OR_EQUAL; case 5: return NOT_EQUALS; default: return __DEFAULT; } }
}
