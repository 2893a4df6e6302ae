/*
 * Query node naming an aggregation function by string; the name is fixed at construction because
 * its setter is private.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

public class DatasetQueryAggregationNode extends DatasetQueryNode
{
	private String _function;
		private String setFunction(String value) { _function = value; return value; }
	public String getFunction() { return _function; }
	
	public DatasetQueryAggregationNode(String functionName)
	{
		this.setFunction(functionName);
	}
	
}
