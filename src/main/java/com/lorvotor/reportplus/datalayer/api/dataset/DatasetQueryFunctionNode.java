/*
 * Function call node storing a function name and its parameter count, both fixed in the
 * constructor; the count is not checked, so zero or negative values pass through.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

public class DatasetQueryFunctionNode extends DatasetQueryNode
{
	private String _functionName;
		private String setFunctionName(String value) { _functionName = value; return value; }
	public String getFunctionName() { return _functionName; }

	private int _parameterCount;
		private int setParameterCount(int value) { _parameterCount = value; return value; }
	public int getParameterCount() { return _parameterCount; }
	
	public DatasetQueryFunctionNode(String function, int paramCount)
	{
		this.setFunctionName(function);
		this.setParameterCount(paramCount);
	}
	
}
