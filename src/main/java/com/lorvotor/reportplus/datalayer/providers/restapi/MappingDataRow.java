/*
 * Data row adapter that maps outer field indexes to an inner row's indexes through a list. Writes
 * to mapped fields go to the inner row. Writes to fields with a negative mapping are kept in a map
 * keyed by field name, and getObjectValue reads from whichever side holds the field. The field
 * count is the mapping size, not the inner row's.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class MappingDataRow implements com.lorvotor.reportplus.datalayer.IDataRow
{
	/**
	 * One Integer per outer field, either the inner index or a negative value for unmapped. The
	 * casts require Integer entries.
	 */
	private java.util.ArrayList _index2Index;
	private java.util.ArrayList setIndex2Index(java.util.ArrayList value)
	{
		this._index2Index = value;
		return value;
	}
	private java.util.ArrayList getIndex2Index()
	{
		return _index2Index;
	}

	private java.util.ArrayList<String> _fieldNames;
	private java.util.ArrayList<String> setFieldNames(java.util.ArrayList<String> value)
	{
		this._fieldNames = value;
		return value;
	}
	private java.util.ArrayList<String> getFieldNames()
	{
		return _fieldNames;
	}

	private com.lorvotor.reportplus.datalayer.IDataRow _innerRow;
	private com.lorvotor.reportplus.datalayer.IDataRow setInnerRow(com.lorvotor.reportplus.datalayer.IDataRow value)
	{
		this._innerRow = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.IDataRow getInnerRow()
	{
		return _innerRow;
	}

	/**
	 * Holds values of unmapped fields by field name. Duplicate names overwrite each other.
	 */
	private java.util.HashMap _unmappedValues;
	public java.util.HashMap setUnmappedValues(java.util.HashMap value)
	{
		this._unmappedValues = value;
		return value;
	}
	public java.util.HashMap getUnmappedValues()
	{
		return _unmappedValues;
	}

	public MappingDataRow(java.util.ArrayList<String> fieldNames, com.lorvotor.reportplus.datalayer.IDataRow loaderRow, java.util.ArrayList mapping)
	{
		this.setFieldNames(fieldNames);
		this.setInnerRow(loaderRow);
		this.setIndex2Index(mapping);
		this.setUnmappedValues(new java.util.HashMap());
	}

	// Returns the inner row index, or -1 after storing the value as unmapped.
	private int handleUnmapped(int field, Object value)
	{
		int index = (Integer)this.getIndex2Index().get(field);
		if (index >= 0)
			return index;
		// Stored through wrapNull. getObjectValue returns this stored form unchanged, so callers
		// see what wrapNull produced.
		this.getUnmappedValues().put(this.getFieldNames().get(field), com.lorvotor.controls.NativeNullableUtility.wrapNull(value));
		return -1;
	}

	public void setStringValue(int field, String value)
	{
		int index = this.handleUnmapped(field, value);
		if (index > -1)
			this.getInnerRow().setStringValue(index, value);
	}

	public void setStringValue(int field, char[] buffer, int from, int length)
	{
		// buffer-based values are ignored
	}

	public void setNullValue(int field)
	{
		int index = this.handleUnmapped(field, null);
		if (index > -1)
			this.getInnerRow().setNullValue(index);
	}

	public void setNumericValue(int field, double value)
	{
		int index = this.handleUnmapped(field, value);
		if (index > -1)
			this.getInnerRow().setNumericValue(index, value);
	}

	public void setDateValue(int field, java.util.Calendar value)
	{
		int index = this.handleUnmapped(field, value);
		if (index > -1)
			this.getInnerRow().setDateValue(index, value);
	}

	/**
	 * Clears both sides, so an unmapped value never outlives the row it was written for.
	 */
	public void clear()
	{
		this.getUnmappedValues().clear();
		this.getInnerRow().clear();
	}

	public int getFieldCount()
	{
		return this.getIndex2Index().size();
	}

	public java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> getSchema()
	{
		return null;
	}

	/**
	 * For example, with mapping [2, -1, 0] and names ["a","b","c"], field 0 reads inner index 2
	 * and field 1 reads the unmapped entry "b".
	 */
	public Object getObjectValue(int field)
	{
		int index = (Integer)this.getIndex2Index().get(field);
		if (index < 0)
			return this.getUnmappedValues().get(this.getFieldNames().get(field));
		return this.getInnerRow().getObjectValue(index);
	}

	public double getNumericValue(int field)
	{
		return 0;
	}
}
