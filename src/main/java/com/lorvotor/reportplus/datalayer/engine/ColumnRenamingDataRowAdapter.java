/*
 * Presents a wrapped data row under a different column schema: getSchema returns the schema given
 * at construction, while every read, write, clear and field count passes to the wrapped row with
 * the same field index unchanged. Index i therefore maps to the wrapped row's column i, and
 * getFieldCount reflects the wrapped row, not the size of ownSchema.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

class ColumnRenamingDataRowAdapter implements IDataRow {
	private IDataRow wrapped;
	private ArrayList<TableSchemaColumn> ownSchema;

	public ColumnRenamingDataRowAdapter(IDataRow wrapped,
			ArrayList<TableSchemaColumn> ownSchema) {
		this.wrapped = wrapped;
		this.ownSchema = ownSchema;
	}

	@Override
	public int getFieldCount() {
		return this.wrapped.getFieldCount();
	}

	@Override
	public ArrayList<TableSchemaColumn> getSchema() {
		return ownSchema;
	}

	@Override
	public void clear() {
		this.wrapped.clear();
	}

	@Override
	public double getNumericValue(int index) {
		return this.wrapped.getNumericValue(index);
	}

	@Override
	public Object getObjectValue(int field) {
		return this.wrapped.getObjectValue(field);
	}

	@Override
	public void setDateValue(int field, Calendar value) {
		this.wrapped.setDateValue(field, value);
	}

	@Override
	public void setNullValue(int field) {
		this.wrapped.setNullValue(field);
	}

	@Override
	public void setNumericValue(int field, double value) {
		this.wrapped.setNumericValue(field, value);
	}

	@Override
	public void setStringValue(int field, String value) {
		this.wrapped.setStringValue(field, value);
	}

	@Override
	public void setStringValue(int field, char[] buffer, int from, int length) {
		this.wrapped.setStringValue(field, buffer, from, length);
	}

}
