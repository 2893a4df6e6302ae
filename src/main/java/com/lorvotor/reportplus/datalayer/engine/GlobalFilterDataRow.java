package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class GlobalFilterDataRow implements IDataRow {

	/**
	 * clear() does not reset this, so if a row never sets the main column, the previous row's main
	 * value remains.
	 */
	private Object _mainValue;
	public Object setMainValue(Object value){ _mainValue = value; return value;}
	public Object getMainValue(){ return _mainValue;}
	private NativeTypedDictionary _values;
	public NativeTypedDictionary setValues(NativeTypedDictionary value){ _values = value; return value;}
	public NativeTypedDictionary getValues(){ return _values;}

	private ArrayList<TableSchemaColumn> schema;
	/**
	 * When this is -1, no column index matches, so the main value is never set.
	 */
	private int mainFieldIndex;

	public GlobalFilterDataRow(ArrayList<TableSchemaColumn> schema, int mainFieldIndex) {
		this.mainFieldIndex = mainFieldIndex;
		this.schema = schema;
		setValues(new NativeTypedDictionary());
	}

	@Override
	public ArrayList<TableSchemaColumn> getSchema() {
		return schema;
	}

	@Override
	public int getFieldCount() {
		return schema.size();
	}

	/**
	 * The values dictionary is replaced between rows, so a field not set in the current row has no
	 * value.
	 */
	@Override
	public void clear() {
		// A new dictionary replaces the old one rather than emptying it, so a dictionary a loader
		// has already cloned from is left alone.
		setValues(new NativeTypedDictionary());
	}

	@Override
	public void setDateValue(int field, Calendar v) {
		if (field == mainFieldIndex) {
			setMainValue(v);
		}
		getValues().setObjectValue(schema.get(field).getName(), v);
	}

	@Override
	public void setNullValue(int field) {
		// A null resets the main value and drops the name from the dictionary.
		if (field == mainFieldIndex) {
			setMainValue(null);
		}
		// Removing the key means later lookups find no entry for this field, rather than an
		// explicit null.
		getValues().removeKey(schema.get(field).getName());
	}

	@Override
	public void setNumericValue(int field, double v) {
		if (field == mainFieldIndex) {
			// The double is boxed into a Double when it is kept as the main value.
			setMainValue(v);
		}
		getValues().setDoubleValue(schema.get(field).getName(), v);
	}

	@Override
	public void setStringValue(int field, String v) {
		if (field == mainFieldIndex) {
			setMainValue(v);
		}

		// null strings are not stored in the values
		if (v != null) {
			getValues().setObjectValue(schema.get(field).getName(), v);
		}
	}

	@Override
	public void setStringValue(int field, char[] buffer, int from, int length) {
		setStringValue(field, NativeDataLayerUtility.createStringFromCharacters(buffer, from, length));
	}

	@Override
	public Object getObjectValue(int field) {
		// The main column is read from the mirrored main value, not from the dictionary.
		if (field == mainFieldIndex) {
			return getMainValue();
		}
		return getValues().getObjectValue(schema.get(field).getName());
	}

	@Override
	public double getNumericValue(int field) {
		// Goes through getObjectValue, so the main column converts its mirrored value.
		return NativeDataLayerUtility.toDouble(getObjectValue(field));
	}
}
