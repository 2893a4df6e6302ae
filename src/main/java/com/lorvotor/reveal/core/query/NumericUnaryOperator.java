/*
 * Sign operators for unary numeric expressions, with integer codes 0 and 1.
 */
package com.lorvotor.reveal.core.query;

public enum NumericUnaryOperator
{
	PLUS(0),
	MINUS(1);

	private int _value;

	private NumericUnaryOperator (int value)
	{
		this._value = value;
	}

	public int getValue()
	{
		return this._value;
	}

	/**
	 * Unknown codes, for example 2, fall back to __DEFAULT, which is PLUS.
	 */
	public static NumericUnaryOperator valueOf(int value)
	{
		switch(value){
		case 0: return PLUS;
		case 1: return MINUS;
		default: return __DEFAULT;
		}
	}


	public final static NumericUnaryOperator __DEFAULT = PLUS;
}
