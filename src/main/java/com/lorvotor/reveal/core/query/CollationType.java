/*
 * Lists collation choices with integer codes; valueOf maps 0 and 1 to constants and any other code
 * to NONE.
 */
package com.lorvotor.reveal.core.query;

@SuppressWarnings("all")
public enum CollationType 
{
	NONE(0), NO_CASE(1);

	
	private int _value;
	private CollationType(int value) { _value = value; }
	public int getValue() { return _value; }
	public static final CollationType __DEFAULT = NONE;
	public static CollationType valueOf(int value) { switch(value) { case 0: return NONE; case 1: return NO_CASE; default: return __DEFAULT; } } 

}
