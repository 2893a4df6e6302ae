/*
 * Query node carrying a single-operand operator as a string, fixed in the constructor and read
 * through getOperation.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

public class DatasetQueryUnaryOperationNode extends DatasetQueryNode
{
	private String _operation;
		private String setOperation(String value) { _operation = value; return value; }
	public String getOperation() { return _operation; }
	
	public DatasetQueryUnaryOperationNode(String operation)
	{
		this.setOperation(operation);
	}
	
}
