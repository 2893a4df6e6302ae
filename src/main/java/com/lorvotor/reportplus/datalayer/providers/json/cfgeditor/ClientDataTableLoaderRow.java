/*
 * Collects table values column by column. The constructor makes one list per field. Each next()
 * advances the current index and appends a wrapped null placeholder to every list, so the date,
 * numeric and string setters overwrite the current row's slot with set rather than add. start()
 * opens the first row, and finish() removes the last slot from every column. The other setters,
 * the readers and getSchema store or return nothing useful: null, NaN or no effect.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class ClientDataTableLoaderRow implements IDataRow
{
    /**
     * Starts at -1 so that the next() inside start() moves to row 0, matching the first
     * placeholder appended to each column.
     */
    private int _index = -1;
    private int _fieldCount;
    private ArrayList _columns = new ArrayList();
    public ClientDataTableLoaderRow(int fieldCount)
    {
        _fieldCount = fieldCount;
        for (int i = 0; i < _fieldCount; i++)
        {
            _columns.add(new ArrayList());
        }
    }

    @Override
    public ArrayList<TableSchemaColumn> getSchema() {
        return null;
    }

    public ArrayList getColumns()
    {
        return _columns;
    }
    public int getIndex()
    {
        return _index;
    }
    public void next()
    {
        _index++;
        // Every column gets a slot on every call, so all column lists always have the same length.
        for (int i = 0; i < _fieldCount; i++)
        {
            ((ArrayList)_columns.get(i)).add(NativeDataLayerUtility.wrapNull(null));
        }

    }
    public int getFieldCount()
    {
        return _fieldCount;
    }
    public void clear()
    {
    }
    public Object getObjectValue(int field)
    {
        return null;
    }
    public void setDateValue(int field, Calendar value)
    {
        ((ArrayList)_columns.get(field)).set(_index, value);
    }
    public void setNullValue(int field)
    {
    }
    public void setNumericValue(int field, double value)
    {
        ((ArrayList)_columns.get(field)).set(_index, NativeDataLayerUtility.wrapDouble(value));
    }
    public void setStringValue(int field, String value)
    {
        ((ArrayList)_columns.get(field)).set(_index, value);
    }
    public void setStringValue(int field, char[] buffer, int from, int length)
    {
    }
    public void start()
    {
        next();
    }
    public void finish()
    {
        for (int i = 0; i < _columns.size(); i++)
        {
            ArrayList list = (ArrayList)_columns.get(i);
            // Drops the slot opened by the most recent next(); with no prior start() or next() a
            // column is empty and this throws.
            list.remove(list.size() - 1);
        }
    }
    public double getNumericValue(int index) {
        return Double.NaN;
    }
}
