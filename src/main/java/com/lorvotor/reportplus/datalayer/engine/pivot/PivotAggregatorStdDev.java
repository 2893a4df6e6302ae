package com.lorvotor.reportplus.datalayer.engine.pivot;

public class PivotAggregatorStdDev extends PivotAggregatorVariance
{

	public PivotAggregatorStdDev()
	{
		
	}
	
	
	public double endAggregation(double[] data, int pos)
	{
		double variance = super.endAggregation(data, pos);
		// Fewer than two values give NaN. Several equal values give variance 0 and so 0.
		if (Double.isNaN(variance) || !(data[pos] > 1))
			return Double.NaN;
		
		return Math.sqrt(variance);
	}
	
}
