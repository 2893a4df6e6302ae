/*
 * Provides the shared part of SQLite-backed dataset storage and leaves transaction handling,
 * detaching and raw query execution to subclasses. The constructor turns storage parameters into
 * row and string-size limits. Loading is bracketed by beginLoading, which opens the transaction,
 * and endLoading, which reports any recorded append failure or else ends the transaction.
 * Cross-dataset queries attach each aliased dataset, run the loader query, then detach them all on
 * both success and error. Each column-stats method builds one aggregate SELECT over the dataset
 * table, runs it through runQuery, and copies the single result row back into the stats objects by
 * position.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.ColumnDateStats;
import com.lorvotor.reportplus.datalayer.ColumnNumericStats;
import com.lorvotor.reportplus.datalayer.ColumnStringStats;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.DatasetStorageParams;
import com.lorvotor.reportplus.datalayer.engine.RPDataRow;
import com.lorvotor.reportplus.datalayer.engine.SqliteQueryGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public abstract class NativeBaseDbSqliteStorage implements INativeDbDatasetStorage {

    /**
     * Shared by all instances and named after the simple class name; used here only to note
     * trimmed strings at the end of loading.
     */
    private static final ILogger logger = LoggerFactory.getInstance().getLogger(NativeBaseDbSqliteStorage.class.getSimpleName());

    /**
     * Not final: the schema that rows, the query generator and the column stats are built from; a
     * null value is tolerated by the constructor, which then leaves all limits unset.
     */
    protected DatasetMetadata metadata;
    protected final String databasePath;
    protected long rowCount;
    protected IDataLayerContext context;

    /**
     * Derived limits are fixed at construction and stay null when metadata, params or the matching
     * parameter is absent.
     */
    protected final Long maxRows;
    protected final Long maxTotalStringsSize;
    protected final Integer maxStringSize;
    /**
     * Failure code for row appends: 0 means none, 1 maps to the cell-count limit error, 2 to the
     * total-strings limit error, and any other nonzero value to a generic error in endLoading.
     */
    protected int appendRowFailed;
    protected long totalStringSize;
    /**
     * Only logged at the end of loading; trimming alone does not make endLoading fail.
     */
    protected boolean someStringsTrimmed;

    public NativeBaseDbSqliteStorage(DatasetMetadata metadata, String databasePath, DatasetStorageParams params) {
        this.metadata = metadata;
        this.databasePath = databasePath;

        Long tMaxRows = null;
        Long tMaxTotalStringsSize = null;
        Integer tMaxStringSize = null;
        if (metadata != null && params != null) {
            if (params.getMaxStorageCells() != null) {
                // The cell budget is spread over the columns with integer division, e.g. 1,000,000
                // cells and 8 fields give 125,000 rows, while 10 cells and 3 fields give 3.
                tMaxRows = params.getMaxStorageCells().longValue()
                        / metadata.getFields().size();
            }
            if (params.getMaxTotalStringsSize() != null) {
                tMaxTotalStringsSize = params.getMaxTotalStringsSize().longValue();
            }

            if (params.getMaxStringSize() != null) {
                tMaxStringSize = params.getMaxStringSize().intValue();
            }
        }

        // Assigned once through temporaries because final fields must be set exactly once on every
        // path.
        maxRows = tMaxRows;
        maxTotalStringsSize = tMaxTotalStringsSize;
        maxStringSize = tMaxStringSize;
    }

    @Override
    public RPDataRow createRow() {
        // A new row per call, built from the current metadata.
        return new RPDataRow(metadata);
    }

    @Override
    public DatasetMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String getPath() {
        return this.databasePath;
    }

    @Override
    public IQueryGenerator getQueryGenerator() {
        // A new generator is created on each call from whatever metadata is current at that
        // moment.
        return new SqliteQueryGenerator(metadata);
    }

    protected abstract void prepareTransaction();

    protected abstract void endTransactionIfNeeded();

    @Override
    public void beginLoading(final DataLayerErrorBlock errorHandler) {
        try {
            // Failures while opening the transaction go to the handler instead of being thrown, so
            // callers learn of them only through the handler.
            prepareTransaction();
        } catch (Exception exc) {
            errorHandler.invoke(ReportPlusError.createError(exc));
        }
    }

    @Override
    public boolean endLoading(final DataLayerErrorBlock errorHandler) {
        // Checked before the transaction is ended, so a failed load returns false and never
        // reaches endTransactionIfNeeded.
        if (appendRowFailed != 0) {
            ReportPlusError error;
            if (appendRowFailed == 1) {
                error = new ReportPlusError(ReportPlusErrorCode.DATA_SIZE_LIMIT_REACHED_CELL_COUNT,
                        "Exceeded limit of rows/cols for a dataset. Contact support in order to increase this limit.",
                        null);
            } else if (appendRowFailed == 2) {
                error = new ReportPlusError(ReportPlusErrorCode.DATA_SIZE_LIMIT_REACHED_TOTAL_STRINGS,
                        "Exceeded limit of string data. Contact support in order to increase this limit.",
                        null);
            } else {
                error = new ReportPlusError(ReportPlusErrorCode.OTHER,
                        "Loading failed for an unknown issue. Contact support.",
                        null);
            }
            errorHandler.invoke(error);
            return false;
        }

        if (someStringsTrimmed) {
            logger.info("Some strings have been trimmed for dataset {}", this.databasePath);
        }

        try {
            // Returns true only when no append failed and ending the transaction threw nothing.
            endTransactionIfNeeded();
            return true;
        } catch (Exception exc) {
            errorHandler.invoke(ReportPlusError.createError(exc));
            return false;
        }
    }

    @Override
    public void runCqlLoaderQuery(final IDataLayerRequestContext requestContext,
                                  final String query,
                                  final ArrayList<DatasetField> fields,
                                  final IDataLoader loader,
                                  final IDataRow row,
                                  final ArrayList datasetsAlias,
                                  final HashMap datasetsByAlias,
                                  final DataLayerSuccessBlock handler,
                                  final DataLayerErrorBlock errorHandler) {

        // Each dataset is attached under its alias before the query runs, so the query text can
        // refer to it by that alias; both collections are raw types, so the casts assume alias
        // strings and IDbDataset values.
        for (int i = 0; i < datasetsAlias.size(); i++) {
            String alias = (String) datasetsAlias.get(i);
            IDbDataset dataset = (IDbDataset) datasetsByAlias.get(alias);
            attachDataset(dataset, alias);
        }

        // Both wrappers detach every alias before forwarding, so attachments are released whether
        // the query succeeds or fails.
        runLoaderQuery(requestContext, query, fields, loader, row, new DataLayerSuccessBlock() {
            @Override
            public void invoke() {
                detachAll(datasetsAlias, datasetsByAlias);
                handler.invoke();
            }
        }, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                detachAll(datasetsAlias, datasetsByAlias);
                errorHandler.invoke(error);
            }
        });
    }

    @Override
    public void runLoaderQuery(final IDataLayerRequestContext requestContext,
                               final String sql,
                               final HashMap parameters,
                               final ArrayList<DatasetField> fields,
                               final IDataLoader loader,
                               final IDataRow row,
                               final DataLayerSuccessBlock handler,
                               final DataLayerErrorBlock errorHandler) {
        // The parameters map is not passed on; the query runs from the SQL text alone.
        runLoaderQuery(requestContext, sql, fields, loader, row, handler, errorHandler);
    }

    private void detachAll(ArrayList datasetsAlias, HashMap datasetsByAlias) {
        // Walks the same alias list used for attaching, so each attached alias is detached once.
        for (int i = 0; i < datasetsAlias.size(); i++) {
            String alias = (String) datasetsAlias.get(i);
            IDbDataset dataset = (IDbDataset) datasetsByAlias.get(alias);
            dettachDataset(dataset, alias);
        }
    }

    @Override
    public void flushTransaction() {
    }

    @Override
    public boolean supportsSecondaryLoaders() {
        return true;
    }

    @Override
    public DatasetStats getStats(ArrayList<TableSchemaColumn> schema) {
        // Returns null in this base class.
        return null;
    }

    protected abstract void dettachDataset(IDbDataset dataset, String alias);

    /**
     * Runs SQL and returns the result rows; the stats methods read each row as an Object[] whose
     * slots follow resultFields in order.
     */
    public abstract ArrayList runQuery(String sql, ArrayList<DatasetField> resultFields);

    @Override
    public void fillMultipleNumericColumnStats(List<ColumnNumericStats> multipleStats) {
        // COUNT(DISTINCT col1), COUNT(DISTINCT col2), ...
        StringBuffer sql = new StringBuffer("SELECT ");
        boolean isFirst = true;

        // and for the result set we need mapping
        ArrayList<DatasetField> resultFields = new ArrayList<DatasetField>();

        // For stats on columns a and b the loop yields SELECT COUNT(DISTINCT a), COUNT(DISTINCT b)
        // FROM dataset, with each name passed through getSafeSqliteIdentifier and one NUMBER
        // result field added per column.
        for (ColumnNumericStats stats: multipleStats) {
            if (isFirst) {
                isFirst = false;
            } else {
                sql.append(", ");
            }

            // SQL COUNT(DISTINCT) skips NULLs, so empty cells do not add to the distinct count.
            sql.append("COUNT(DISTINCT ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(stats.column.getName())).append(")");
            resultFields.add(new DatasetField("count", DashboardDataType.NUMBER));
        }
        sql.append(" FROM dataset");

        // The aggregate returns a single row, so only row 0 is read, and slot i belongs to the
        // i-th stats object because both loops walk the list in the same order.
        List<Object[]> result = runQuery(sql.toString(), resultFields);

        int columnIndex = 0;
        for (ColumnNumericStats stats: multipleStats) {
            Number distinctCount = (Number)result.get(0)[columnIndex];
            // The count is narrowed to int.
            stats.distinctValuesCount = distinctCount.intValue();

            columnIndex++;
        }
    }

    @Override
    public void fillMultipleStringColumnStats(List<ColumnStringStats> multipleStats) {
        // COUNT(DISTINCT col1), COUNT(DISTINCT col2), ...
        StringBuffer sql = new StringBuffer("SELECT ");
        boolean isFirst = true;

        // and for the result set we need mapping
        ArrayList<DatasetField> resultFields = new ArrayList<DatasetField>();

        for (ColumnStringStats stats: multipleStats) {
            if (isFirst) {
                isFirst = false;
            } else {
                sql.append(", ");
            }

            // Same query shape as the numeric version, one distinct count per string column.
            sql.append("COUNT(DISTINCT ").append(NativeDataLayerUtility.getSafeSqliteIdentifier(stats.column.getName())).append(")");
            resultFields.add(new DatasetField("count", DashboardDataType.NUMBER));
        }
        sql.append(" FROM dataset");

        // Results map back by the same positional rule as the numeric stats.
        ArrayList<Object[]> result = runQuery(sql.toString(), resultFields);
        int columnIndex = 0;
        for (ColumnStringStats stats: multipleStats) {
            Number distinctCount = (Number)result.get(0)[columnIndex];
            stats.distinctValuesCount = distinctCount.intValue();

            columnIndex++;
        }
    }

    @Override
    public void fillMultipleDateColumnStats(List<ColumnDateStats> multipleStats) {
        // MIN(col1), MAX(col1), MIN(col2), MAX(col2), ...
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        boolean isFirst = true;

        // and for the result set we need mapping
        ArrayList<DatasetField> resultFields = new ArrayList<DatasetField>();

        for (ColumnDateStats stats: multipleStats) {
            if (isFirst) {
                isFirst = false;
            } else {
                sql.append(", ");
            }

            // Each column takes two result slots, MIN then MAX, so for columns a and b the select
            // list is MIN(a), MAX(a), MIN(b), MAX(b).
            sql.append("MIN(").append(NativeDataLayerUtility.getSafeSqliteIdentifier(stats.column.getName())).append("), ");
            sql.append("MAX(").append(NativeDataLayerUtility.getSafeSqliteIdentifier(stats.column.getName())).append(")");
            // Both slots are declared DATE, matching the Calendar casts when the row is read back.
            resultFields.add(new DatasetField("min", DashboardDataType.DATE));
            resultFields.add(new DatasetField("max", DashboardDataType.DATE));
        }
        sql.append(" FROM dataset");

        List<Object[]> result = runQuery(sql.toString(), resultFields);
        int columnIndex = 0;
        // Column k reads slots 2k and 2k+1, e.g. the second column (k = 1) reads slots 2 and 3.
        for (ColumnDateStats stats: multipleStats) {
            stats.minDate = (Calendar)result.get(0)[columnIndex];
            stats.maxDate = (Calendar) result.get(0)[columnIndex + 1];

            columnIndex += 2;
        }
    }
}
