package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

/**
 * Describes the contents returned by IInMemoryDataService
 */
public interface IInMemoryDataIterator {

    /**
     * Column schema for the rows returned by getCurrent.
     */
    ArrayList<TableSchemaColumn> getSchema();

    /**
     * Values of the current row, in schema column order.
     */
    ArrayList getCurrent();

    /**
     * Unlike IDatasetIterator.moveNext, this returns a plain boolean and reports no error code.
     */
    boolean moveNext();
}
