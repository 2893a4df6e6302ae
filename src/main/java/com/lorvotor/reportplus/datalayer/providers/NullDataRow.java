/*
 * A row that only remembers its schema: the field count comes from the schema size, every setter
 * discards its value and every getter returns null or NaN, so nothing written into it can be read
 * back.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class NullDataRow implements IDataRow {

	public NullDataRow(ArrayList<TableSchemaColumn> schema)
    {
        this.setSchema(schema);
    }

    public int getFieldCount()
    {
        // The schema is read directly, so a row constructed with a null schema throws here.
        return this.getSchema().size();
    }

    private ArrayList<TableSchemaColumn> _schema;
    private ArrayList<TableSchemaColumn> setSchema(ArrayList<TableSchemaColumn> value)
    {
        this._schema = value;
        return value;
    }
    public ArrayList<TableSchemaColumn> getSchema()
    {
        return this._schema;
    }

    public void clear()
    {
    }

    public void setDateValue(int field, Calendar value)
    {
    }

    public void setNullValue(int field)
    {
    }

    public void setNumericValue(int field, double value)
    {
    }

    public void setStringValue(int field, String value)
    {
    }

    public void setStringValue(int field, char[] value, int index, int length)
    {
    }

    public Object getObjectValue(int field)
    {
        return null;
    }

    public double getNumericValue(int index)
    {
        // NaN, like the null from getObjectValue, means a read never yields a real-looking number
        // such as zero.
        return Double.NaN;
    }

}
