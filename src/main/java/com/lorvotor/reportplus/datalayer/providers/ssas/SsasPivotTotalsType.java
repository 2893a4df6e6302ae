/*
 * Lists the pivot total layouts with integer codes 0–3. valueOf(int) turns a code back into a
 * layout and maps unknown codes to NO_TOTALS.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

public enum SsasPivotTotalsType
{
	NO_TOTALS(0), JUST_TOTALS_ROW(1), JUST_TOTAL_COLUMNS(2), ALL_TOTALS(3);
	private int _value;

	SsasPivotTotalsType(int value)
	{
		_value = value;
	}
	public int getValue() {return _value;}
	public static SsasPivotTotalsType	valueOf(int value)
	{
		switch(value)
		{
			case 0: return NO_TOTALS;

			case 1: return JUST_TOTALS_ROW;

			case 2: return JUST_TOTAL_COLUMNS;

			case 3: return ALL_TOTALS;

			default: return __DEFAULT;
		}
	}
	
	public static final SsasPivotTotalsType __DEFAULT = NO_TOTALS;
}
