/*
 * Abstract dataset storage whose only working query path, the column query through a query
 * generator, is left to subclasses. Every loading, merging, iteration and loader-query entry point
 * here does nothing, returns null or false, or reports an error through the caller's error block.
 * The constructor keeps the context, data source, item and metadata in protected fields for
 * subclasses, and getMetadata returns the metadata given at construction. A caller driving the
 * load cycle gets an error from both beginLoading and endLoading, so no rows are ever stored by
 * this class.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class NoNonsenseAggregationDbDatasetStorage implements IDbDatasetStorage {
    protected IDataLayerContext _dataLayerContext;

    protected BaseDataSource _dataSource;

    protected BaseDataSourceItem _dataSourceItem;

    protected DatasetMetadata _datasetMetadata;

    public NoNonsenseAggregationDbDatasetStorage(IDataLayerContext dataLayerContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, DatasetMetadata datasetMetadata) {
        _dataLayerContext = dataLayerContext;
        _dataSource = dataSource;
        _dataSourceItem = dataSourceItem;
        _datasetMetadata = datasetMetadata;
    }

    public String getPath() {
        return null;
    }

    public void attachDataset(IDbDataset dataset, String alias) {
    }

    /**
     * Reports the failure through the error block instead of throwing, so the block must be
     * non-null or a NullPointerException follows.
     */
    public void beginLoading(DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Data loading not supported"));
    }

    public void closeConnection() {
    }

    public IDataRow createRow() {
        return null;
    }

    /**
     * Reports the same error as beginLoading and also returns false, so callers that only check
     * the return value still see the failure.
     */
    public boolean endLoading(DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Data loading not supported"));
        return false;
    }

    public DatasetMetadata getMetadata() {
        return _datasetMetadata;
    }

    public DatasetStats getStats(ArrayList<TableSchemaColumn> schema) {
        return null;
    }

    public void merge(IDbDatasetStorage storage) {
    }

    /**
     * Accepts every row as finished; since createRow returns null, no row built here ever reaches
     * this method with data.
     */
    public boolean rowFinished(IDataRow row, DataLayerErrorBlock errorHandler) {
        return true;
    }

    /**
     * Answers false, matching the three loader-query methods below, each of which reports an error
     * instead of running.
     */
    public boolean supportsSecondaryLoaders() {
        return false;
    }

    public void runCqlLoaderQuery(IDataLayerRequestContext requestContext, String query, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, ArrayList datasetsAlias, HashMap datasetsByAlias, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    public void runLoaderQuery(IDataLayerRequestContext requestContext, String sql, HashMap parameters, ArrayList<DatasetField> fields, IDataLoader loader, IDataRow row, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }

    /**
     * The one query path subclasses must supply; whatever they pass to successHandler is the
     * column query result for callers.
     */
    public abstract void runColumnsQuery(IDataLayerRequestContext requestContext, String query, ArrayList<DatasetField> fields, int maxRows, DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler);

    public abstract IQueryGenerator getQueryGenerator();

    public void keepData() {
    }

    /**
     * Returns null after invoking the error block, so callers must check for null even if their
     * error block does nothing.
     */
    public IDatasetIterator iterator(DataLayerErrorBlock errorHandler) {
        errorHandler.invoke(new ReportPlusError("Iterator not implemented"));
        return null;
    }
}
