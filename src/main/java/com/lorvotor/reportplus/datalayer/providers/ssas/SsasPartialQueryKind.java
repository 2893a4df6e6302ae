/*
 * Names each sub-query of a pivot request and gives it a fixed integer code. valueOf(int) maps 0–3
 * back to a kind, and any other code gives MAIN.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

public enum SsasPartialQueryKind
{
	MAIN(0), GRAND_TOTALS(1), TOTALS_PER_COLUMN_PER_MEASURE(2), TOTALS_PER_ROW_PER_MEASURE(3);
	private int _value;

	SsasPartialQueryKind(int value)
	{
		_value = value;
	}
	public int getValue() {return _value;}
	public static SsasPartialQueryKind	valueOf(int value)
	{
		switch(value)
		{
			case 0: return MAIN;

			case 1: return GRAND_TOTALS;

			case 2: return TOTALS_PER_COLUMN_PER_MEASURE;

			case 3: return TOTALS_PER_ROW_PER_MEASURE;

			// Unknown codes fall back to MAIN instead of throwing.
			default: return __DEFAULT;
		}
	}
	
	public static final SsasPartialQueryKind __DEFAULT = MAIN;
}
