/*
 * Computes the sample variance of the non-NaN numbers with a running update. The count is kept at
 * pos, the running mean at pos + 1 and the sum of squared deviations at pos + 2.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

public class PivotAggregatorVariance implements IPivotAggregator
{

	public int getRequiredSpace()
	{
		return 3;
	}
	
	public void startAggregation(double[] data, int pos)
	{
		data[pos] = Double.NaN;
		data[pos + 1] = Double.NaN;
		data[pos + 2] = Double.NaN;
	}

	public void aggregate(double value, double[] data, int pos)
	{
		if (Double.isNaN(value))
			return;
		
		double prevCount = data[pos];
		if (Double.isNaN(prevCount))
		{
			data[pos] = 1;
			data[pos + 1] = value;
			data[pos + 2] = 0;
		}
		else
		{
			// Running algorithm based on the work of Knuth, Welford and Welford-Knuth.
            double A_old = data[pos + 1];
			// The count must rise first because the mean divides by the new count. The deviation
			// sum then uses both the old and the new mean, so feeding 2 then 4 gives mean 3 and
			// sum 2.
			data[pos] = prevCount + 1;
            data[pos + 1] = A_old + (value - A_old) / data[pos];
            data[pos + 2] = data[pos + 2] + (value - A_old) * (value - data[pos + 1]);
		}
	}

	@Override
	public void aggregateObject(Object value, double[] data, int pos) {
		return;		
	}

	public double endAggregation(double[] data, int pos)
	{
		double count = data[pos];
		// For 2 and 4 the result is 2 / (2 - 1) = 2; fewer than two values return 0.
		if (count > 1)
		{
			double Q = data[pos + 2];
			return Q / (count - 1);
		}
		return 0;
	}

}
