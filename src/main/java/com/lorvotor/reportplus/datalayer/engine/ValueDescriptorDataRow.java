/*
 * Holds one data row reduced to two slots, a raw value and a display name, which the data layer
 * fills through the IDataRow setters by field index. The constructor fixes which field index feeds
 * each slot. A setter call for the value index stores the incoming value as is, one for the name
 * index stores its text form, and calls for any other index are ignored. Reads follow the same
 * routing, except that getObjectValue answers the name for every index other than the value index.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IDataRow;

public class ValueDescriptorDataRow implements IDataRow
{
	
	public Object setValue(Object value)
	{
		_value = value;
		return value;
	}
	private Object _value;
	public Object getValue()
	{
		return _value;
	}
	
	public String setName(String value)
	{
		_name = value;
		return value;
	}
	private String _name;
	public String getName()
	{
		return _name;
	}
	/**
	 * Always 2, whatever the schema holds, because the row keeps only the value and name slots.
	 */
	public int getFieldCount()
	{
		return 2;
	}
	
	private java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> setSchema(java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> value)
	{
		_schema = value;
		return value;
	}
	private java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> _schema;
	public java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> getSchema()
	{
		return _schema;
	}
	/**
	 * valueIndex is tested before nameIndex in every setter, so if both are equal, every write
	 * lands in the value slot and the name stays unset.
	 */
	public ValueDescriptorDataRow(java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> schema, int valueIndex, int nameIndex)
	{
		this.setSchema(schema);
		this.valueIndex = valueIndex;
		this.nameIndex = nameIndex;
	}
	
	/**
	 * Does nothing, so both slots keep their last contents until a setter overwrites them.
	 */
	public void clear()
	{
	}
	
	public void setDateValue(int field, java.util.Calendar v)
	{
		if (field == this.valueIndex)
			this.setValue(v);
		else if (field == this.nameIndex)
			this.setName(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.serializeXmlDateTime(v));
	}
	
	public void setNullValue(int field)
	{
		if (field == this.valueIndex)
			this.setValue(null);
		else if (field == this.nameIndex)
			this.setName(null);
	}
	
	public void setNumericValue(int field, double v)
	{
		// The value slot keeps the number as a boxed Double, while the name slot gets the text
		// that formatDecimal produces with arguments 0 and 2.
		if (field == this.valueIndex)
			this.setValue(v);
		else if (field == this.nameIndex)
			this.setName(com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.formatDecimal(v, 0, 2));
	}
	
	public void setStringValue(int field, String v)
	{
		if (field == this.valueIndex)
			this.setValue(v);
		else if (field == this.nameIndex)
			this.setName(v);
	}
	
	public void setStringValue(int field, char[] buffer, int from, int length)
	{
		// Builds a string from the given character range, then routes it like any other string
		// write.
		this.setStringValue(field, com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.createStringFromCharacters(buffer, from, length));
	}
	
	public Object getObjectValue(int field)
	{
		// Any field that is not valueIndex, including an out-of-range one, returns the name.
		return field == this.valueIndex ? this.getValue() : (Object)this.getName();
	}
	
	public double getNumericValue(int field)
	{
		// Only the value slot converts to a number. The name index and any other field give NaN.
		if (field == this.valueIndex)
			return com.lorvotor.reportplus.datalayer.NativeDataLayerUtility.toDouble(this.getValue());
		return Double.NaN;
	}
	private int valueIndex;
	private int nameIndex;
}
