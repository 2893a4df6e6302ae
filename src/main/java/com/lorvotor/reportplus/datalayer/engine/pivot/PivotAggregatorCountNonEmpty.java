/*
 * Counts values per cell in one slot that starts at 0. It skips NaN numbers, null objects and
 * Double objects that convert to NaN.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

public class PivotAggregatorCountNonEmpty implements IPivotAggregator
{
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
		if (Double.isNaN(value))
			return;
		data[pos] += 1;
	}

	@Override
	public void aggregateObject(Object value, double[] data, int pos) {
		// Objects other than Double count whenever they are not null.
		boolean isNull = (value instanceof Double) ? Double.isNaN(NativeDataLayerUtility.toDouble(value)) : (value == null);
		if (isNull)
			return;
		
		data[pos] += 1;
	}

	public double endAggregation(double[] data, int pos)
	{
		return data[pos];
	}

}
