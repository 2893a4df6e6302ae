/*
 * Contract for aggregators that keep their running state in slots of a caller's double array.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

public interface IPivotAggregator
{
	int getRequiredSpace();
	
	void startAggregation(double[] data, int pos);
	public void aggregate(double value, double[] data, int pos);
	
	public void aggregateObject(Object value, double[] data, int pos);
	
	double endAggregation(double[] data, int pos);
}
