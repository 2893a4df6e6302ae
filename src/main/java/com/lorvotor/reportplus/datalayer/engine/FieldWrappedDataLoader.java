/*
 * Adapts a sink that takes single values to the row-loader interface. prepare builds one
 * SingleFieldDataRow from the schema and returns it for the caller to fill. Each appendRow then
 * passes that row's current value to the field loader and counts it. finished forwards the
 * partial-load flag. No dataset, statistics or secondary loaders are produced here, so those
 * methods return null or false, or do nothing.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IFieldDataLoader;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class FieldWrappedDataLoader implements IDataLoader {

    private IFieldDataLoader fieldLoader;
    /**
     * Created by prepare and read by appendRow, so prepare must run before the first append.
     */
    private SingleFieldDataRow row;
    private int rowCount;

    public FieldWrappedDataLoader(IFieldDataLoader fieldLoader) {
        this.fieldLoader = fieldLoader;
    }

    /**
     * Always returns true, so a caller never stops loading because of this loader.
     */
    public boolean appendRow(DataLayerErrorBlock errorHandler) {
        fieldLoader.addValue(row.getValue());
        rowCount++;
        return true;
    }

    public int getRowCount() {
        return rowCount;
    }

    public IDataLoader createSecondaryLoader() {
        return null;
    }

    public boolean supportsSecondaryLoaders() {
        return false;
    }

    public boolean finished(boolean partialLoad, DataLayerErrorBlock errorHandler) {
        fieldLoader.finished(partialLoad);
        return true;
    }

    public void flush() {
        //Nothing to do here.
    }

    public IDataset getDataset() {
        return null;
    }

    public DatasetStats getDatasetStats() {
        return null;
    }

    public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
        //Nothing to do here.
    }

    /**
     * Each call replaces the row, so only the most recently returned row feeds appendRow.
     */
    public IDataRow prepare(ArrayList<TableSchemaColumn> schema,
            IDataLayerContext context, DataLayerErrorBlock errorHandler) {
        row = new SingleFieldDataRow(schema);
        return row;
    }

    public IDataRow getPreparedRow() {
        return row;
    }

}
