/*
 * Extends the general database dataset storage contract with row creation, metadata loading, a
 * transaction flush, and batch methods that fill lists of numeric, string and date column
 * statistics in place.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.ColumnDateStats;
import com.lorvotor.reportplus.datalayer.ColumnNumericStats;
import com.lorvotor.reportplus.datalayer.ColumnStringStats;
import com.lorvotor.reportplus.datalayer.engine.IDbDatasetStorage;
import com.lorvotor.reportplus.datalayer.engine.RPDataRow;

import java.util.List;

public interface INativeDbDatasetStorage extends IDbDatasetStorage {

    @Override
    RPDataRow createRow();

    void fillMultipleNumericColumnStats(List<ColumnNumericStats> multipleStats);

    void fillMultipleStringColumnStats(List<ColumnStringStats> multipleStats);

    void fillMultipleDateColumnStats(List<ColumnDateStats> multipleStats);

    void loadMetadata();

    void flushTransaction();

}
