/*
 * Collects loaded rows into a list of ValueDescriptor pairs instead of a dataset. prepare builds
 * one row over the schema using the given value and name column indexes, and each appendRow copies
 * that row's current value and name into a new descriptor. prepare must run before appendRow,
 * because appendRow reads the prepared row. The loader builds no dataset or stats and supports no
 * secondary loaders.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.ValueDescriptor;

import java.util.ArrayList;

public class ValueDescriptorDataLoader implements IDataLoader {

    /**
     * The single row object returned by both prepare and getPreparedRow, whose current values
     * appendRow reads.
     */
    private ValueDescriptorDataRow row;
    private int valueIndex;
    private int nameIndex;

    private ArrayList<ValueDescriptor> _values;

    private ArrayList<ValueDescriptor> setValues(ArrayList<ValueDescriptor> value) { return _values = value; }
    public ArrayList<ValueDescriptor> getValues() { return _values; }

    public ValueDescriptorDataLoader(int valueIndex, int nameIndex)
    {
        this.valueIndex = valueIndex;
        this.nameIndex = nameIndex;

        this.setValues(new ArrayList<ValueDescriptor>());
    }

    @Override
    public boolean appendRow(DataLayerErrorBlock errorHandler) {
        // Always returns true, so appending never reports an error to errorHandler.
        ValueDescriptor valueDescriptor = new ValueDescriptor(this.row.getValue(), this.row.getName());
        this.getValues().add(valueDescriptor);
        return true;
    }

    @Override
    public void flush() { }

    @Override
    public int getRowCount()
    {
        return this.getValues().size();
    }

    @Override
    public IDataset getDataset()
    {
        return null;
    }

    @Override
    public DatasetStats getDatasetStats() {
        return null;
    }

    @Override
    public IDataLoader createSecondaryLoader() {
        return null;
    }

    @Override
    public boolean supportsSecondaryLoaders() {
        return false;
    }

    @Override
    public void mergeSecondaryLoaders(ArrayList secondaryLoaders) { }

    @Override
    public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler) {
        return true;
    }

    @Override
    public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
        this.row = new ValueDescriptorDataRow(schema, this.valueIndex, this.nameIndex);
        return this.row;
    }

    @Override
    public IDataRow getPreparedRow() {
        return this.row;
    }
}
