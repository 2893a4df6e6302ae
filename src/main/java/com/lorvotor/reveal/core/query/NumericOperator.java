/*
 * Arithmetic operators for binary numeric expressions, each paired with a fixed integer code.
 */
package com.lorvotor.reveal.core.query;

public enum NumericOperator
{
	ADDITION(0),
	SUBTRACTION(1),
	EXPONENTIATION(2),
	MULTIPLICATION(3),
	DIVISION(4);

	private int _value;

	private NumericOperator (int value)
	{
		this._value = value;
	}

	public int getValue()
	{
		return this._value;
	}

	/**
	 * Maps a code back to its operator. Any code outside 0 to 4, such as 7 or -1, yields
	 * __DEFAULT, which is ADDITION.
	 */
	public static NumericOperator valueOf(int value)
	{
		switch(value){
		case 0: return ADDITION;
		case 1: return SUBTRACTION;
		case 2: return EXPONENTIATION;
		case 3: return MULTIPLICATION;
		case 4: return DIVISION;
		default: return __DEFAULT;
		}
	}


	public final static NumericOperator __DEFAULT = ADDITION;
}
