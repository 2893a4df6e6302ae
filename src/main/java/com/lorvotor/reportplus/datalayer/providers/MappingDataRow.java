/*
 * Presents a row with its own field numbering on top of an inner row. Each setter looks up the
 * outer field in the index list. A non-negative entry sends the value on to that inner field; a
 * negative entry keeps it in a side map. getObjectValue reads through the same lookup, and clear
 * empties both the side map and the inner row.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MappingDataRow implements com.lorvotor.reportplus.datalayer.IDataRow {
	/**
	 * Holds one Integer per outer field giving its inner index; its size is the field count this
	 * row reports, whatever the inner row's count is.
	 */
	private ArrayList _index2Index;
	
	private ArrayList setIndex2Index(ArrayList value) {
		this._index2Index = value;
		return value;
	}
	
	private ArrayList getIndex2Index() {
		return this._index2Index;
	}
	
	/**
	 * Read only for fields whose mapping entry is negative.
	 */
	private ArrayList<String> _fieldNames;
	
	private ArrayList<String> setFieldNames(ArrayList<String> value) {
		this._fieldNames = value;
		return value;
	}
	
	private ArrayList<String> getFieldNames() {
		return this._fieldNames;
	}
	
	private com.lorvotor.reportplus.datalayer.IDataRow _innerRow;
	
	private com.lorvotor.reportplus.datalayer.IDataRow setInnerRow(com.lorvotor.reportplus.datalayer.IDataRow value) {
		this._innerRow = value;
		return value;
	}
	
	public com.lorvotor.reportplus.datalayer.IDataRow getInnerRow() {
		return this._innerRow;
	}
	
	private HashMap _unmappedValues;
	
	public HashMap setUnmappedValues(HashMap value) {
		this._unmappedValues = value;
		return value;
	}
	
	public HashMap getUnmappedValues() {
		return this._unmappedValues;
	}
	
	/*
	    A row that is used around an inner row to map field indexes. The unmapped values are accumulated in a separate map keyed by field name.
	     */
	public MappingDataRow(ArrayList<String> fieldNames, com.lorvotor.reportplus.datalayer.IDataRow loaderRow, ArrayList mapping) {
		this.setFieldNames(fieldNames);
		this.setInnerRow(loaderRow);
		this.setIndex2Index(mapping);
		this.setUnmappedValues(new HashMap());
	}
	
	/**
	 * Example: with mapping 0, -1, 1 and names a, b, c, field 1 stores its value under b and
	 * returns -1, while field 2 returns 1 for the caller to write into the inner row.
	 */
	private int handleUnmapped(int field, Object value) {
		int index = ((Integer) this.getIndex2Index().get(field)).intValue();
		if (index >= 0) 
			return index;
		this.getUnmappedValues().put(this.getFieldNames().get(field), NativeNullableUtility.<Object>wrapNull(value));
		return -1;
	}
	
	
	public void setStringValue(int index, String value) {
		int mappedIndex = this.handleUnmapped(index, value);
		if (mappedIndex > -1) 
			this.getInnerRow().setStringValue(mappedIndex, value);
	}

    public void setStringValue(int index, char[] buf, int offset, int count) {

    }

	public void setNullValue(int index) {
		int mappedIndex = this.handleUnmapped(index, null);
		if (mappedIndex > -1) 
			this.getInnerRow().setNullValue(mappedIndex);
	}
	
	
	public void setNumericValue(int index, double value) {
		int mappedIndex = this.handleUnmapped(index, value);
		if (mappedIndex > -1) 
			this.getInnerRow().setNumericValue(mappedIndex, value);
	}
	
	
	public void setDateValue(int index, Calendar value) {
		int mappedIndex = this.handleUnmapped(index, value);
		if (mappedIndex > -1) 
			this.getInnerRow().setDateValue(mappedIndex, value);
	}
	
	
	public void clear() {
		this.getUnmappedValues().clear();
		this.getInnerRow().clear();
	}
	
	
	public int getFieldCount() {
		return this.getIndex2Index().size();
	}
	
	
	public ArrayList<TableSchemaColumn> getSchema() {
		return null;
	}
	
	
	public double getNumericValue(int index) {
		return 0;
	}
	
	
	/**
	 * An unmapped field returns its map entry, which holds the value as passed through
	 * NativeNullableUtility.wrapNull by handleUnmapped.
	 */
	public Object getObjectValue(int index) {
		int innerIndex = ((Integer) this.getIndex2Index().get(index)).intValue();
		if (innerIndex < 0) 
			return this.getUnmappedValues().get(this.getFieldNames().get(index));
		else return this.getInnerRow().getObjectValue(innerIndex);
	}
}
