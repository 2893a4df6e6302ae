package com.lorvotor.controls;

/**
 * Scale suffix of a number: none, automatic, thousands (K), millions (M), billions (B) or
 * trillions (T).
 */
public enum CPMKFormattingType
{
	NONE,
	AUTO,
	K,
	M,
	B,
	T;

	public static final CPMKFormattingType __DEFAULT = NONE;
}
