/*
 * Gives every IDataLoader method a do-nothing default: object results are null, booleans are
 * false, the row count is -1 and the void methods return at once, so a subclass can override only
 * the methods it needs.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public class DataLoaderAdapterBase implements IDataLoader {
    
    @Override
    public IDataRow getPreparedRow() {
        return null;
    }
    
    @Override
    public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
        return null;
    }
    
    @Override
    public boolean appendRow(DataLayerErrorBlock errorHandler) {
        return false;
    }
    
    @Override
    public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler) {
        return false;
    }
    
    @Override
    public void flush() {
    }
    
    @Override
    public int getRowCount() {
        // Reports -1, a value no real row count can take, instead of 0.
        return -1;
    }
    
    @Override
    public IDataset getDataset() {
        return null;
    }
    
    @Override
    public DatasetStats getDatasetStats() {
        return null;
    }
    
    @Override
    public boolean supportsSecondaryLoaders() {
        // Declares no secondary-loader support, which agrees with createSecondaryLoader returning
        // null and mergeSecondaryLoaders ignoring its list.
        return false;
    }
    
    @Override
    public IDataLoader createSecondaryLoader() {
        return null;
    }
    
    @Override
    public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
    }
}
