/*
 * Wraps a source dataset as a view limited to a selection of fields and a list of filter fields,
 * and answers data requests by generating a filtered query on a database-backed dataset. When the
 * source is database-backed the query runs on it directly. When the source is in memory,
 * getTabularData and getFieldDistinctValues first copy it into a fresh loader taken from the
 * context's dataset and then query that copy inside the success callback. Results and failures
 * reach the caller only through the success and error blocks. Because isMemoryDataset always
 * reports true, a FilteredDataset used as another one's source takes the copy path, which depends
 * on this class's copyToLoader.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IDatasetIterator;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IInMemoryDataset;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.util.ArrayList;

public class FilteredDataset implements IInMemoryDataset
{
    private IDataset source;
    /**
     * May be null, in which case getMetadata passes the source metadata through unchanged.
     */
    private ArrayList<Field> selectedFields;
    /**
     * Passed as the filter list to every query the generator builds here.
     */
    private ArrayList<Field> filters;

    public FilteredDataset(IDataset sourceDataset, ArrayList<Field> selectedFieldList, ArrayList<Field> filterList)
    {
        source = sourceDataset;
        selectedFields = selectedFieldList;
        filters = filterList;
    }
    
    // cache key
    private String _cacheKey;
    /**
     * Stores the key and returns it; nothing else in this class reads it.
     */
    public String setCacheKey(String value) {
        _cacheKey = value;
        return value;
    }
    public String getCacheKey() {
        return _cacheKey;
    }


    /**
     * Mutable holder shared between getTabularData and its anonymous success block, because the
     * block can capture only final variables.
     */
    private static class TabularDataClosure
    { 
        public IDbDataset dbDataset;
        public IDataLoader dbLoader;
    }

    public void getTabularData(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final int maxRows, final DataLayerInMemoryTableSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final TabularDataClosure closure = new TabularDataClosure();
        closure.dbDataset = null;
        // An in-memory source cannot be queried directly, so it is first copied into a new loader
        // obtained from the context's dataset, and queried once the copy has succeeded.
        if (source.isMemoryDataset())
        {
            // copy the in-memory source into a new loader so it can be queried
            closure.dbLoader = context.getDataset().getNewDataLoader(false, false, requestContext.getUserContext()); 
            final IInMemoryDataset dataset = (IInMemoryDataset)source;
            dataset.copyToLoader(context, requestContext, closure.dbLoader, new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    // Runs only after copyToLoader succeeds; a failed copy goes to errorHandler
                    // and no query is run.
                    closure.dbDataset = (IDbDataset)closure.dbLoader.getDataset();
                    IQuery query = closure.dbDataset.getQueryGenerator().generateFiltersQuery(selectedFields, filters, context, requestContext);
                    closure.dbDataset.runTabularDataQuery(context, requestContext, query, maxRows, handler, errorHandler);
                }
            }, errorHandler); 
            // Returning here keeps the direct-query code below from also running, since the result
            // arrives later through the callback.
            return;
        }
        else
        {
            // A source that is not in memory is cast to IDbDataset, so any other implementation
            // fails here with a ClassCastException.
            closure.dbDataset = (IDbDataset)source;
        }         
        IQuery query = closure.dbDataset.getQueryGenerator().generateFiltersQuery(selectedFields, filters, context, requestContext);
        closure.dbDataset.runTabularDataQuery(context, requestContext, query, maxRows, handler, errorHandler);
    }
    
    /**
     * Same holder pattern as TabularDataClosure, for the distinct-values callback.
     */
    private static class DistinctValuesClosure
    { 
        public IDbDataset dbDataset;
        public IDataLoader dbLoader;
    }

    public void getFieldDistinctValues(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final String fieldName, final DashboardDataType fieldType, final ArrayList<String> additionalSelectedFields, final boolean keepOriginalOrdering, final Number maxRows, final DataLayerInMemoryTableSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final DistinctValuesClosure closure = new DistinctValuesClosure();
        closure.dbDataset = null;
        if (source.isMemoryDataset())
        {
            // copy the in-memory source into a new loader so it can be queried
            closure.dbLoader = context.getDataset().getNewDataLoader(false, false, requestContext.getUserContext()); 
            final IInMemoryDataset dataset = (IInMemoryDataset)source;
            dataset.copyToLoader(context, requestContext, closure.dbLoader, new DataLayerSuccessBlock() {
                @Override
                public void invoke() {
                    closure.dbDataset = (IDbDataset)closure.dbLoader.getDataset();
                    IQuery query = closure.dbDataset.getQueryGenerator().generateDistinctValuesQuery(fieldName, fieldType, additionalSelectedFields, keepOriginalOrdering, maxRows, filters, context, requestContext, errorHandler);
                    if (query == null) {
                        // errorHandler is passed to generateDistinctValuesQuery
                        return;
                    }
                    // The row limit goes to the query generator as maxRows, and this call passes 0
                    // instead of repeating it.
                    closure.dbDataset.runTabularDataQuery(context, requestContext, query, 0, handler, errorHandler);
                }
            }, errorHandler); 
            return;
        }
        else
        {
            closure.dbDataset = (IDbDataset)source;
        }  
        IQuery query = closure.dbDataset.getQueryGenerator().generateDistinctValuesQuery(fieldName, fieldType, additionalSelectedFields, keepOriginalOrdering, maxRows, filters, context, requestContext, errorHandler);


        if (query == null) {
            // errorHandler is passed to generateDistinctValuesQuery
            return;
        }
        
        // As in the memory branch, the row limit travels with the query and 0 is passed here.
        closure.dbDataset.runTabularDataQuery(context, requestContext, query, 0, handler, errorHandler);
    }

    public boolean isMemoryDataset()
    {
        // True whatever the source is, so callers treat this wrapper as in-memory and reach its
        // rows through copyToLoader.
        return true;
    }
    
    public DatasetMetadata getMetadata()
    {
        // Without a selection the source's own metadata object is returned; with one, a new
        // metadata object is built.
        DatasetMetadata innerMetadata = source.getMetadata();
        if (selectedFields != null)
        {
            return applySelectedFields(innerMetadata);
        }
        return innerMetadata;
    }
    
    private DatasetMetadata applySelectedFields(DatasetMetadata inner)
    {
        // Follows the order of selectedFields, skipping hidden fields and names the source lacks,
        // so a selection made only of such fields yields empty metadata.
        DatasetMetadata metadata = new DatasetMetadata();
        for (Field field : selectedFields)
        {
            if (field.getIsHidden())
            {
                continue;
            }
            DatasetField dsField = inner.getFieldWithName(field.getFieldName());
            if (dsField == null) // field not present in the source metadata
            {
                continue;
            }
            metadata.addField(dsField);
        }
        return metadata;
    }
    
    
    public void saveInFile(IDataLayerContext context, String path, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // Always reports failure through errorHandler; handler is never called.
        errorHandler.invoke(new ReportPlusError("Not implemented"));
    }
    
    public void copyToLoader(IDataLayerContext context, IDataLayerRequestContext requestContext, IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // Only a database-backed source can be filtered, by running the filters query straight
        // into the caller's loader; a memory source is reported through errorHandler.
        if (source.isMemoryDataset())
        {
            errorHandler.invoke(new ReportPlusError("In-memory filtering not implemented"));
        }
        else
        {
            IDbDataset dbDataset = (IDbDataset)source;
            IQuery query = dbDataset.getQueryGenerator().generateFiltersQuery(selectedFields, filters, context, requestContext);
            dbDataset.runLoaderQuery(context, requestContext, query, null, loader, handler, errorHandler); 
        }
    }
    
    public IDatasetIterator iterator(final DataLayerErrorBlock errorHandler)
    {
        // Reports the error and then returns null, so callers cannot iterate this dataset.
        errorHandler.invoke(new ReportPlusError("Iterator not implemented for Filtered dataset"));
        return null;
    }
}
