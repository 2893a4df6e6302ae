/*
 * Acts as both the loader and its own data row. doPrepare gives every schema field an object slot
 * holding the wrapped null and a double slot holding NaN, then returns this object as the row a
 * source writes into. Numeric setters fill the double slot; string, date and null setters fill the
 * object slot. When the base class appends a row, it reads each column back through objectValue or
 * doubleValue, chosen by the column's list type. clear resets every slot so values from one row do
 * not carry into the next.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetStorageParams;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;

import java.util.ArrayList;
import java.util.Calendar;

public  class LoaderToQueryResultAdapter extends LoaderToQueryResultAdapterBase implements IDataRow {

	private ObjectArrayBackedList rowObjectValues = new ObjectArrayBackedList();
	private DoubleArrayBackedList rowDoubleValues = new DoubleArrayBackedList();


	@Override
	public Object objectValue(int i) {
		return rowObjectValues.get(i);
	}

	@Override
	public double doubleValue(int i) {
		return rowDoubleValues.get(i);
	}

	public LoaderToQueryResultAdapter(DatasetStorageParams dataStorageParams) {
		super(dataStorageParams);
	}

	@Override
	public IDataRow doPrepare(ArrayList<TableSchemaColumn> schema) {
		for (int i = 0; i < schema.size(); i++) {
			rowObjectValues.add(NativeDataLayerUtility.<Object>wrapNull(null));
			rowDoubleValues.add(Double.NaN);
		}
		return this;
	}

	@Override
	public int getFieldCount() {
		return this.rowObjectValues.getSize();
	}

	@Override
	public void clear() {
		int l = this.getFieldCount();
		for (int i = 0; i < l; i++) {
			this.rowObjectValues.set(i, NativeDataLayerUtility.<Object>wrapNull(null));
			this.rowDoubleValues.set(i, Double.NaN);
		}
	}

	@Override
	public Object getObjectValue(int i) {
		return null;
	}

	@Override
	public double getNumericValue(int i) {
		return 0;
	}

	@Override
	public void setDateValue(int i, Calendar calendar) {
		this.setObject(i, calendar);
	}

	@Override
	public void setNullValue(int i) {
		this.setObject(i, NativeDataLayerUtility.<Object>wrapNull(null));

	}

	private void setObject(int i, Object val) {
		this.rowObjectValues.set(i, val);
	}

	@Override
	public void setNumericValue(int i, double val) {
		// A value here is copied only for columns that prepare gave a double list, so a number set
		// for a non-numeric column is never read by appendRow.
		this.rowDoubleValues.set(i, val);
	}

	@Override
	public void setStringValue(int i, String val) {
		this.setObject(i, val);
	}

	@Override
	public void setStringValue(int i, char[] buf, int index, int count) {
	}

}
