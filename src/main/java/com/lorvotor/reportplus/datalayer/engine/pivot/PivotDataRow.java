/*
 * Holds one row of values typed by a schema. NUMBER fields are kept unboxed in a double array,
 * every other field goes in an Object array, and each field has its own null flag. The typed
 * getters read storage directly without checking the flag; getObjectValue and getNumericValue
 * first check the field kind.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class PivotDataRow implements IDataRow 
{
	private ArrayList<TableSchemaColumn> schema;
	private int fieldCount;
	private int[] mapping;
	private double[] numericValues;
	private Object[] objectValues;
	private boolean[] nullValues;
	private boolean[] numericField;
	
	public PivotDataRow(ArrayList<TableSchemaColumn> schema)
	{
		this.schema = schema;
		this.fieldCount = schema.size();
		// Gives each field's index within its own storage array. For columns STRING, NUMBER, DATE,
		// NUMBER the mapping is 0, 0, 1, 1.
		this.mapping = new int[fieldCount];
		
		int numericFieldCount = 0;
		int objectFieldCount = 0;
		numericField = new boolean[fieldCount];
			
		for (int i = 0; i < fieldCount; i++)
		{
			TableSchemaColumn column = schema.get(i);
			
			switch (column.getType())
			{
				case NUMBER: 
					this.mapping[i] = numericFieldCount;
					numericFieldCount ++;
					numericField[i] = true;
					break;
				
				default:
					numericField[i] = false;
					this.mapping[i] = objectFieldCount;
					objectFieldCount ++;
					break;
			}
		}
		
		// An array is allocated only when some field uses it, so a row with no numeric columns
		// keeps numericValues null.
		if (numericFieldCount > 0)
			this.numericValues = new double[numericFieldCount];
		if (objectFieldCount > 0)
			this.objectValues = new Object[objectFieldCount];
		// Flags start false, so every field reads as non-null until clear or a null setter runs.
		this.nullValues = new boolean[fieldCount];
	}
	
	public int getFieldCount() {
		return fieldCount;
	}

	public ArrayList<TableSchemaColumn> getSchema() {
		return schema;
	}

	/**
	 * Only the flags change; stored values stay until they are overwritten.
	 */
	public void clear() {
		for (int i = 0; i < fieldCount; i++)
		nullValues[i] = true;

	}

	public void setDateValue(int field, Calendar value) {
		nullValues[field] = false;
		objectValues[mapping[field]] = value;
	}

	public void setNullValue(int field) {
		nullValues[field] = true;

	}

	public void setNumericValue(int field, double value) {
		nullValues[field] = false;
		numericValues[mapping[field]] = value;
	}

	public void setStringValue(int field, String value) {
		// A null string sets the flag and leaves the previous object in place.
		nullValues[field] = value == null;
		if (value != null)
			objectValues[mapping[field]] = value;
	}

	public void setStringValue(int field, char[] buffer, int from, int length) {
	}
	
	public boolean isNull(int field)
	{
		return nullValues[field];
	}

	public Calendar getDateTime(int field)
	{
		// Casts the stored object, so a field holding another type throws ClassCastException.
		return (Calendar)objectValues[mapping[field]];
	}

	public String getString(int field)
	{
		return (String)objectValues[mapping[field]];
	}

	public double getNumeric(int field)
	{
		return numericValues[mapping[field]];
	}

	public Object getObject(int field)
	{
		return objectValues[mapping[field]];
	}

	public Object getObjectValue(int field)
	{
		if (nullValues[field])
			return null;
		
		// Numeric fields are boxed through toObject before they are returned.
		if (numericField[field])
			return NativeDataLayerUtility.toObject(numericValues[mapping[field]]);
		
		return objectValues[mapping[field]];
	}


	public double getNumericValue(int field) 
	{
		if (numericField[field])
			return numericValues[mapping[field]];
		
		// Non-numeric fields report NaN, and the null flag is not consulted here.
		return Double.NaN;
	}
}
