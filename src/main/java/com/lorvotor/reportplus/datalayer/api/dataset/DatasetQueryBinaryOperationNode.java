/*
 * Query node carrying a binary operator as a string, set once in the constructor and read through
 * getOperation.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

public class DatasetQueryBinaryOperationNode extends DatasetQueryNode
{
	private String _operation;
		private String setOperation(String value) { _operation = value; return value; }
	public String getOperation() { return _operation; }
	
	public DatasetQueryBinaryOperationNode(String operation)
	{
		this.setOperation(operation);
	}
	
}
