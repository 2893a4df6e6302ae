/*
 * Builds a dataset from a column schema and rows. prepare returns an IDataRow to fill, appendRow
 * and finished report progress as booleans, and the finished dataset, row count and stats can then
 * be read. Loaders that support it create secondary loaders and merge them back.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

/**
 * Interface that facilitates data construction
 * @hidden
 */
public interface IDataLoader {
    IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorBlock);
    boolean appendRow(DataLayerErrorBlock errorBlock);
    boolean finished(boolean success, DataLayerErrorBlock errorBlock);
    void flush();
    IDataset getDataset();
    int getRowCount();
    DatasetStats getDatasetStats();
    boolean supportsSecondaryLoaders();
    IDataLoader createSecondaryLoader();
    void mergeSecondaryLoaders(ArrayList loaders);
    IDataRow getPreparedRow();
}
