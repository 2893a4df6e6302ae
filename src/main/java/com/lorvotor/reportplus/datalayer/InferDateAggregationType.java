/*
 * Enumerates date aggregation granularities, each carrying an int code from 0 to 4, with valueOf
 * mapping a code back to its constant.
 */
package com.lorvotor.reportplus.datalayer;

public enum InferDateAggregationType
{
	NONE(0),
	YEAR(1),
	MONTH(2),
	DAY(3),
	HOUR(4);
		
	private int _value;
	public int getValue()
	{
		return _value;
	}
	
	public static InferDateAggregationType valueOf(int value)
	{
		switch (value)
		{
			case 0: return InferDateAggregationType.NONE;
			case 1: return InferDateAggregationType.YEAR;
			case 2: return InferDateAggregationType.MONTH;
			case 3: return InferDateAggregationType.DAY;
			case 4: return InferDateAggregationType.HOUR;
			// Any code outside 0 to 4 falls back to __DEFAULT, which is NONE.
			default: return InferDateAggregationType.__DEFAULT;
		}
	}
	
	public static final InferDateAggregationType __DEFAULT = NONE;
	
	InferDateAggregationType(int value)
	{
		this._value = value;
	}
}
