/*
 * Adds one date column to every row loaded by another data loader. prepare inserts the given date
 * column into the caller's schema at dateFieldIndex. It prepares the wrapped loader with that
 * wider schema and returns a MappingDataRow that moves the caller's field indexes past the
 * inserted slot. The caller fills its fields through that row and sets the current date. appendRow
 * then writes the date into the inner row and delegates the append, so prepare must run first.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLoaderAdapterBase;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.Calendar;

public class InsertDateFieldDataLoaderWrapper extends DataLoaderAdapterBase
{
    public InsertDateFieldDataLoaderWrapper(IDataLoader wrapped, int dateFieldIndex, TableSchemaColumn dateFieldColumn)
    {
        this.wrapped = wrapped;
        this.dateFieldIndex = dateFieldIndex;
        this.dateFieldColumn = dateFieldColumn;
    }

    private IDataLoader wrapped;
    
    public IDataLoader getWrappedLoader()
    {
        return this.wrapped;
    }
    
    private int dateFieldIndex;
    private TableSchemaColumn dateFieldColumn;

    private MappingDataRow row;
    /**
     * The value stays in place and is written into every row appended after it, until it is set
     * again.
     */
    public Calendar setDateDimensionValue(Calendar value)
    {
        this.dateDimensionValue_Field = value;
        return value;
    }
    private Calendar dateDimensionValue_Field;
    public Calendar getDateDimensionValue()
    {
        return this.dateDimensionValue_Field;
    }

    public TableSchemaColumn getDateFieldColumn()
    {
        return this.dateFieldColumn;
    }
    
    @Override
    public IDataRow getPreparedRow()
    {
        return this.row;
    }

    public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler)
    {
        // The schema is used only on the first call; later calls return the cached row even when a
        // different schema is passed.
        if (this.row == null)
        {
            ArrayList list = new ArrayList();
            ArrayList<TableSchemaColumn> newSchema = new ArrayList<TableSchemaColumn>();

            // Shifts the remaining source columns by one once the date column has been inserted
            int d = 0;            
            // The loop runs one step past the source size so the date column fits, so
            // dateFieldIndex must lie between 0 and schema.size(); otherwise the date column is
            // never placed and schema.get reads past the end. Example: columns A, B, C with
            // dateFieldIndex 1 give the inner schema A, date, B, C and the mapping 0, 2, 3.
            for (int i = 0; i < schema.size() + 1; i++)
            {
                if (i == this.dateFieldIndex)
                {
                    newSchema.add(this.dateFieldColumn);
                    d = -1;
                }
                else
                {
                    list.add(i);
                    newSchema.add(schema.get(i + d));
                }
            }
            
            IDataRow rowOriginal = this.wrapped.prepare(newSchema, context, errorHandler);
            this.row = new MappingDataRow(null, rowOriginal, list);
        }
        
        return this.row;
    }
    
    private int rowCount;
    
    public boolean appendRow(DataLayerErrorBlock errorHandler)
    {
        // The append is counted even when the wrapped loader then refuses it.
        this.rowCount++;
        this.row.getInnerRow().setDateValue(this.dateFieldIndex, this.getDateDimensionValue());
        return this.wrapped.appendRow(errorHandler);
    }

    public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler)
    {
        return true;
    }

    public int getRowCount()
    {
        return this.rowCount;
    }
    
    
}
