/*
 * Constant node holding a literal in two forms, its text and an object value. The constructor
 * stores both as given, and nothing here checks that they agree.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

public class DatasetQueryConstantNode extends DatasetQueryNode
{
	private String _stringValue;
		private String setStringValue(String value) { _stringValue = value; return value; }
	public String getStringValue() { return _stringValue; }
	
	private Object _value;
		private Object setValue(Object value) { _value = value; return value; }
	public Object getValue() { return _value; }
	
	public DatasetQueryConstantNode(String stringValue, Object value)
	{
		this.setStringValue(stringValue);
		this.setValue(value);
	}
	
}
