/*
 * Tracks the largest non-NaN number per cell and ignores object values. The single slot stays NaN
 * until a value arrives, so an empty cell ends as NaN.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

public class PivotAggregatorMax implements IPivotAggregator
{
	public int getRequiredSpace()
	{
		return 1;
	}
	
	public void startAggregation(double[] data, int pos)
	{
		data[pos] = Double.NaN;
	}
	
	public void aggregate(double value, double[] data, int pos) {
		if (Double.isNaN(value))
			return;
		
		double currentValue = data[pos];
		if (Double.isNaN(currentValue) || value > currentValue)
			data[pos] = value;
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
