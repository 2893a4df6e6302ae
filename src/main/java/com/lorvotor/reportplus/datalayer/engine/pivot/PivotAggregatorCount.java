/*
 * Counts values per cell in one slot that starts at 0. Numeric input is always counted, and object
 * input is counted unless the constructor asked to skip empty values.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

public class PivotAggregatorCount implements IPivotAggregator
{
	private boolean countNonEmpty;
	
	public PivotAggregatorCount()
	{
		this(false);
	}
	
	public PivotAggregatorCount(boolean nonEmpty)
	{
		countNonEmpty = nonEmpty;
	}
	
	public int getRequiredSpace()
	{
		return 1;
	}
	
	public void startAggregation(double[] data, int pos)
	{
		data[pos] = 0;
	}
	
	public void aggregate(double value, double[] data, int pos)
	{
		// NaN numbers are counted here as well.
		data[pos] += 1;
	}

	@Override
	public void aggregateObject(Object value, double[] data, int pos)
	{
		if (countNonEmpty)
		{
			// A Double is empty when it converts to NaN; any other object is empty only when it is
			// null.
			boolean isNull = (value instanceof Double) ? Double.isNaN(NativeDataLayerUtility.toDouble(value)) : (value == null);
			if (isNull)
				return;
				
		}
		data[pos] += 1;
	}

	public double endAggregation(double[] data, int pos)
	{
		return data[pos];
	}

}
