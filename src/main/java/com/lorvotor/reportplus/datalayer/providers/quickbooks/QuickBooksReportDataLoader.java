/*
 * Wraps another data loader for report entities and passes almost every call straight through,
 * changing three behaviours. appendRow drops rows whose first column starts with "total" for the
 * inventory valuation summary report. finished hides the end of every pass except the last when
 * multi-loading is on. prepare forwards only the first schema and hands back the same prepared row
 * after that. Callers must call prepare before appending, because appendRow reads the wrapped
 * loader's prepared row.
 */
package com.lorvotor.reportplus.datalayer.providers.quickbooks;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;

public class QuickBooksReportDataLoader implements IDataLoader {
    IDataLoader _dataLoader;
    String _entityName;
    boolean _supportsMultiLoading;
    boolean _hasPreparedSchema;
    
    /**
     * Number of passes expected over the data; it defaults to 1, so finished delegates on its
     * first call.
     */
    int _configuredDataPasses;
    public int setMultiLoadingPasses(int value) {
        _configuredDataPasses = value;
        return _configuredDataPasses;
    }
    public int getMultiLoadingPasses() {
        return _configuredDataPasses;
    }
    /**
     * Pass counter that starts at 1 and is never reset, so each loader instance counts its passes
     * only once.
     */
    int _currentDataPass;
    
    public boolean setSupportsMultiLoading(boolean value) {
        _supportsMultiLoading = value;
        return _supportsMultiLoading;
    }
    public boolean getSupportsMultiLoading() {
        return _supportsMultiLoading;
    }
    
    /**
     * Row returned by the first prepare call and reused by every later call.
     */
    IDataRow _cachedDataRow;
    
    public QuickBooksReportDataLoader(IDataLoader loader, String entity) {
        _dataLoader = loader;
        _entityName = entity;
        _supportsMultiLoading = false;
        _hasPreparedSchema = false;
        _configuredDataPasses = 1;
        _currentDataPass = 1;
    }
    
    @Override
    public IDataRow getPreparedRow() {
        return _dataLoader.getPreparedRow();
    }
    
    /**
     * Returns false without calling the wrapped loader when a row is filtered out, so the wrapped
     * loader never receives that row.
     */
    @Override
    public boolean appendRow(DataLayerErrorBlock errorHandler) {
        IDataRow row = _dataLoader.getPreparedRow();
        
        // This should never happen as a schema should always be prepared for the data before appending a row,
        // however if an invalid provider implementation or behavior is present, just bypass the field validation logic
        if (row.getFieldCount() == 0) {
            return _dataLoader.appendRow(errorHandler);
        }
        
        return shouldAppendRow(row, errorHandler);
    }

    /**
     * Only a String in the first column is checked; numbers or null there always pass through. The
     * filter list is rebuilt on every call and holds one prefix filter, "total", limited to the
     * inventory valuation summary entity. Lowercasing the cell makes the match case-insensitive.
     * For that entity, "Total Inventory" becomes "total inventory", matches the prefix and is
     * dropped; the same text in ProfitAndLoss is kept.
     */
    private boolean shouldAppendRow(IDataRow row, DataLayerErrorBlock errorHandler) {
        Object fieldObject = row.getObjectValue(0);
        if (fieldObject instanceof String) {
            QuickBooksReportLoaderFilters loaderFilters = new QuickBooksReportLoaderFilters();
            QuickBooksReportLoaderStringFilter loaderFilter = new QuickBooksReportLoaderStringFilter("total");
            loaderFilter.getEntities().add(QuickBooksProviderModel.quickBooksReportingEntityInventoryValuationSummary);
            loaderFilters.getFilters().add(loaderFilter);

            String lowercaseString = NativeStringUtility.toLowerInvariant((String) fieldObject);
            if (loaderFilters.isValueFilteredOut(_entityName, lowercaseString)) {
                return false;
            }
        }
        
        return _dataLoader.appendRow(errorHandler);
    }
    
    @Override
    public IDataLoader createSecondaryLoader() {
        return _dataLoader.createSecondaryLoader();
    }

    /**
     * With passes set to 3 and multi-loading on, the first call moves the counter to 2 and the
     * second moves it to 3, and both return true. The third call reaches the wrapped loader. With
     * multi-loading off, every call delegates.
     */
    @Override
    public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler) {
        // When the provider makes multiple passes over the same data set, every pass but
        // the last one is swallowed here instead of finishing the wrapped loader.
        if (getSupportsMultiLoading() && _currentDataPass < getMultiLoadingPasses()) {
            _currentDataPass++;
            return true;
        }
        
        // After the last pass the wrapped loader is notified.
        return _dataLoader.finished(moreRows, errorHandler);
    }
    
    @Override
    public void flush() {
        _dataLoader.flush();
    }
    
    @Override
    public IDataset getDataset() {
        return _dataLoader.getDataset();
    }
    
    @Override
    public DatasetStats getDatasetStats() {
        return _dataLoader.getDatasetStats();
    }
    
    @Override
    public int getRowCount() {
        return _dataLoader.getRowCount();
    }
    
    @Override
    public void mergeSecondaryLoaders(ArrayList secondaryLoaders) {
        _dataLoader.mergeSecondaryLoaders(secondaryLoaders);
    }
    
    /**
     * On later calls the schema, context and error handler passed in are ignored.
     */
    @Override
    public IDataRow prepare(ArrayList<TableSchemaColumn> schema, IDataLayerContext context, DataLayerErrorBlock errorHandler) {
        // Prepare only once; later callers get the cached prepared data row.
        if (this._hasPreparedSchema) {
            return _cachedDataRow;
        }
        
        _hasPreparedSchema = true;
        _cachedDataRow = _dataLoader.prepare(schema, context, errorHandler);
        return _cachedDataRow;
    }
    
    @Override
    public boolean supportsSecondaryLoaders() {
        return _dataLoader.supportsSecondaryLoaders();
    }
}
