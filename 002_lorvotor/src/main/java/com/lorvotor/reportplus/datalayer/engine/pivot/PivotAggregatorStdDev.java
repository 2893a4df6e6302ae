package com.lorvotor.reportplus.datalayer.engine.pivot;

public class PivotAggregatorStdDev extends PivotAggregatorVariance
{

	public PivotAggregatorStdDev()
	{
		
	}
	
	
	public double endAggregation(double[] data, int pos)
	{
		double variance = super.endAggregation(data, pos);
		// A single value or all-equal values give variance 0, and this returns NaN for them, not
		// 0.
		if (Double.isNaN(variance) || variance == 0)
			return Double.NaN;
		
		return Math.sqrt(variance);
	}
	
}
