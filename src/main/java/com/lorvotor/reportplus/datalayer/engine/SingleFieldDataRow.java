package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class SingleFieldDataRow implements IDataRow {

	private ArrayList<TableSchemaColumn> schema;
	private Object _value;
	
	public SingleFieldDataRow(ArrayList<TableSchemaColumn> schema) {
		this.schema = schema;
	}
	/**
	 * Returns its argument so a caller can store and use a value in one expression.
	 */
	public Object setValue(Object value) {
		this._value = value;
		return value;
	}
	public Object getValue() { return _value; }
	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#getFieldCount()
	 */
	public int getFieldCount() {
		// Fixed at 1 whatever the schema holds.
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#getSchema()
	 */
	public ArrayList<TableSchemaColumn> getSchema() {
		return schema;
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#clear()
	 */
	public void clear() {
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#setDateValue(int, java.util.Calendar)
	 */
	public void setDateValue(int index, Calendar v) {
		setValue(v);
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#setNullValue(int)
	 */
	public void setNullValue(int index) {
		setValue(null);
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#setNumericValue(int, double)
	 */
	public void setNumericValue(int index, double v) {
		setValue(Double.valueOf(v));
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#setStringValue(int, java.lang.String)
	 */
	public void setStringValue(int index, String v) {
		setValue(v);
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#setStringValue(int, char[], int, int)
	 */
	public void setStringValue(int index, char[] data, int dataOffset, int dataLength) {
		setValue(NativeDataLayerUtility.createStringFromCharacters(data, dataOffset, dataLength));
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#getObjectValue(int)
	 */
	public Object getObjectValue(int index) {
		return getValue();
	}

	/* (non-Javadoc)
	 * @see com.lorvotor.reportplus.datalayer.IDataRow#getNumericValue(int)
	 */
	public double getNumericValue(int index) {
		return NativeDataLayerUtility.toDouble(getValue());
	}

}
