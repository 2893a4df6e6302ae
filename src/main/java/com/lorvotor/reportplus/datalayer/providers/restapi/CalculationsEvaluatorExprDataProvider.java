/*
 * Answers column lookups for expression evaluation over a single data row. Calculated fields come
 * first, then the row's own schema columns. Name lists for both are built once in the constructor
 * and searched by position, so each name list stays parallel to its field list. The calculated
 * value list is filled from outside by CalculationsEvaluator while expressions run. There is no
 * row iteration: the iterator is null and the current row is -1.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class CalculationsEvaluatorExprDataProvider implements com.lorvotor.reportplus.datalayer.engine.expressions.IExprColumnDataProvider
{
	private java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> _calculatedFields;
	private java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> setCalculatedFields(java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> value)
	{
		this._calculatedFields = value;
		return value;
	}
	private java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> getCalculatedFields()
	{
		return _calculatedFields;
	}

	/**
	 * Parallel to the calculated fields by index. It is computed once at construction.
	 */
	private java.util.ArrayList<String> _calculatedFieldNames;
	private java.util.ArrayList<String> setCalculatedFieldNames(java.util.ArrayList<String> value)
	{
		this._calculatedFieldNames = value;
		return value;
	}
	private java.util.ArrayList<String> getCalculatedFieldNames()
	{
		return _calculatedFieldNames;
	}

	private com.lorvotor.reportplus.datalayer.IDataRow _dataRow;
	private com.lorvotor.reportplus.datalayer.IDataRow setDataRow(com.lorvotor.reportplus.datalayer.IDataRow value)
	{
		this._dataRow = value;
		return value;
	}
	private com.lorvotor.reportplus.datalayer.IDataRow getDataRow()
	{
		return _dataRow;
	}

	private java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> _dataRowSchema;
	private java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> setDataRowSchema(java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> value)
	{
		this._dataRowSchema = value;
		return value;
	}
	private java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> getDataRowSchema()
	{
		return _dataRowSchema;
	}

	private java.util.ArrayList<String> _dataRowSchemaNames;
	private java.util.ArrayList<String> setDataRowSchemaNames(java.util.ArrayList<String> value)
	{
		this._dataRowSchemaNames = value;
		return value;
	}
	private java.util.ArrayList<String> getDataRowSchemaNames()
	{
		return _dataRowSchemaNames;
	}

	/**
	 * Parallel to the calculated fields, but it holds only the values appended so far during the
	 * current calculation pass.
	 */
	private java.util.ArrayList _calculatedValues;
	public java.util.ArrayList setCalculatedValues(java.util.ArrayList value)
	{
		this._calculatedValues = value;
		return value;
	}
	public java.util.ArrayList getCalculatedValues()
	{
		return _calculatedValues;
	}

	public CalculationsEvaluatorExprDataProvider(java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> calculatedFields, com.lorvotor.reportplus.datalayer.IDataRow dataRow, java.util.ArrayList<com.lorvotor.reportplus.dashboardmodel.Field> dataRowSchema)
	{
		this.setCalculatedFields(calculatedFields);
		this.setDataRow(dataRow);
		this.setDataRowSchema(dataRowSchema);
		// Names are captured now. Later changes to the schema or field lists are not reflected in
		// the lookups.
		this.setDataRowSchemaNames(com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility.getFieldNames(dataRowSchema));
		this.setCalculatedFieldNames(com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility.getFieldNames(calculatedFields));
	}

	/**
	 * The calculated names are searched first, so a calculated field shadows a row column with the
	 * same name. For example, with calculated ["Total"] and schema ["Price","Qty"], "Qty" gives
	 * dataRow value 1, and "Total" gives calculated value 0. Reading a calculated field before its
	 * value has been appended throws IndexOutOfBoundsException.
	 */
	public Object getColumnValue(String columnName)
	{
		int index = this.getCalculatedFieldNames().indexOf(columnName);
		if (index >= 0)
			return this.getCalculatedValues().get(index);
		index = this.getDataRowSchemaNames().indexOf(columnName);
		// An unknown name yields null rather than an error.
		if (index < 0)
			return null;
		com.lorvotor.reportplus.dashboardmodel.Field field = this.getDataRowSchema().get(index);
		// Assumes the row's column positions match the schema list order.
		return this.getDataRow().getObjectValue(index);
	}

	/**
	 * Uses the same lookup order as getColumnValue. A calculated field's declared type wins over a
	 * row column of the same name.
	 */
	public com.lorvotor.reportplus.dashboardmodel.DashboardDataType getColumnType(String columnName)
	{
		int index = this.getCalculatedFieldNames().indexOf(columnName);
		if (index >= 0)
			return this.getCalculatedFields().get(index).getFieldType();
		index = this.getDataRowSchemaNames().indexOf(columnName);
		// An unknown column is reported as STRING1, while its value is null.
		if (index < 0)
			return com.lorvotor.reportplus.dashboardmodel.DashboardDataType.STRING1;
		com.lorvotor.reportplus.dashboardmodel.Field field = this.getDataRowSchema().get(index);
		return field.getFieldType();
	}

	public com.lorvotor.reportplus.datalayer.engine.expressions.IExprDataIterator getIterator()
	{
		return null;
	}

	public int getCurrentRow()
	{
		return -1;
	}
}
