/*
 * Query node that refers to a dataset field by name; the name is stored unchecked and cannot
 * change after construction.
 */
package com.lorvotor.reportplus.datalayer.api.dataset;

public class DatasetQueryFieldReferenceNode extends DatasetQueryNode
{
	private String _fieldName;
		private String setFieldName(String value) { _fieldName = value; return value; }
	public String getFieldName() { return _fieldName; }
	
	public DatasetQueryFieldReferenceNode(String field)
	{
		this.setFieldName(field);
	}
	
}
