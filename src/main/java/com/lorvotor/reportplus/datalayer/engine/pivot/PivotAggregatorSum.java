/*
 * Adds up the non-NaN numbers per cell in one slot and ignores object values. The slot stays NaN
 * until the first value, so a cell with no values ends as NaN, not 0.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

public class PivotAggregatorSum implements IPivotAggregator
{
	public int getRequiredSpace()
	{
		return 1;
	}
	
	public void startAggregation(double[] data, int pos)
	{
		data[pos] = Double.NaN;
	}
	
	public void aggregate(double value, double[] data, int pos)
	{
		if (Double.isNaN(value))
			return;
		
		double prevValue = data[pos];
		if (Double.isNaN(prevValue))
			data[pos] = value;
		else
			data[pos] = prevValue + value;
	}

	@Override
	public void aggregateObject(Object value, double[] data, int pos) {
		return;		
	}

	public double endAggregation(double[] data, int pos)
	{
		return data[pos];
	}

}
