/*
 * Averages the non-NaN numbers fed to each cell, keeping a count at pos and a running sum at pos +
 * 1, and ignores object values.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

public class PivotAggregatorAvg implements IPivotAggregator
{

	public int getRequiredSpace()
	{
		return 2;
	}
	
	public void startAggregation(double[] data, int pos)
	{
		data[pos] = Double.NaN;
		data[pos + 1] = Double.NaN;
	}

	public void aggregate(double value, double[] data, int pos)
	{
		if (Double.isNaN(value))
			return;
		
		// Both slots stay NaN until the first value arrives, so an empty cell ends as NaN / NaN,
		// which is NaN. For 3 and 5 the cell holds count 2 and sum 8, and the result is 4.
		double prevCount = data[pos];
		if (Double.isNaN(prevCount))
		{
			data[pos] = 1;
			data[pos + 1] = value;
		}
		else
		{
			data[pos] = prevCount + 1;
			data[pos + 1] = data[pos + 1] + value;
		}
	}

	@Override
	public void aggregateObject(Object value, double[] data, int pos) {
		return;		
	}
	
	public double endAggregation(double[] data, int pos)
	{
		double count = data[pos];
		if (count == 0)
			return 0;
		return data[pos + 1] / count;
	}

}
