/*
 * Serves dashboard data and schemas from the in-memory data service that the data-layer context
 * exposes, and reports an error when the context has none. loadData asks that service for a row
 * iterator and passes it, once it arrives, to loadIteratorData. loadIteratorData runs on the
 * context's task executor: it narrows the columns to the requested fields, prepares the loader,
 * copies rows into it up to the row limit, and then finishes it. Each nested step's TaskHandle is
 * attached to the outer one through addInternalTask, so the handle returned to the caller covers
 * the whole chain. getSchema resolves the item's data source and forwards the request to the same
 * service.
 */
package com.lorvotor.reportplus.datalayer.providers.inmemory;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IInMemoryDataIterator;
import com.lorvotor.reportplus.datalayer.IInMemoryDataService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DataRowWrapper;
import com.lorvotor.reportplus.datalayer.providers.BaseFileDataProvider;

import java.util.ArrayList;

public class InMemoryDataProvider extends BaseFileDataProvider
{

    public String getProviderKey()
    {
        return ProviderKeys.inMemoryProviderKey;
    }

    public String getProviderId()
    {
        return InMemoryMetadataProvider.InMemoryProviderId;
    }

    public IMetadataProvider getMetadataProvider()
    {
        return new InMemoryMetadataProvider();
    }

    /**
     * Returns a handle at once; rows arrive later through loader, and completion through handler.
     * When the context has no in-memory service, the error handler is called synchronously and the
     * returned handle has no internal tasks.
     */
    public TaskHandle loadData(final IDataLayerContext context, ProviderDataRequest request, final IDataLoader loader, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final TaskHandle task= new TaskHandle();
        IInMemoryDataService imd = context.getInMemoryData();
        if (NativeDataLayerUtility.isNull(imd))
        {
            errorHandler.invoke(new ReportPlusError("InMemoryDataProvider not registered"));
            return task;
        }

        // This final copy lets the anonymous callback below capture the request, because the
        // request parameter is not declared final.
        final ProviderDataRequest theRequest = request;
        task.addInternalTask(imd.getDataIterator(context, request.getRequestContext().getUserContext(), request.getDataSource(), request.getDataSourceItem(), new DataLayerObjectSuccessBlock()
        {

            public void invoke(Object dataIterator1)
            {
                IInMemoryDataIterator dataIterator = (IInMemoryDataIterator)dataIterator1;
                // Registering the loading task on the outer handle lets the caller's handle reach
                // work that starts only after the iterator has arrived.
                task.addInternalTask(loadIteratorData(context, loader, theRequest, dataIterator, handler, errorHandler));
            }

        }, errorHandler));
        return task;
    }

    /**
     * Copies the iterator's rows into the loader on the context's task executor. It calls handler
     * once the loader reports a successful finish and this task was not cancelled. With a null
     * iterator or schema it returns an empty handle and calls neither callback.
     */
    private TaskHandle loadIteratorData(final IDataLayerContext context, final IDataLoader loader, final ProviderDataRequest request, 
        final IInMemoryDataIterator dataIterator, final DataLayerSuccessBlock handler, final DataLayerErrorBlock
         errorHandler)
    {
        TaskHandle task = new TaskHandle();

        // The schema is read from the iterator before the asynchronous step, so it is taken on the
        // calling thread.
        final ArrayList<TableSchemaColumn> schema= (dataIterator == null)? null: dataIterator.getSchema();
        if (NativeDataLayerUtility.isNull(schema) || NativeDataLayerUtility.isNull(dataIterator))
            return task;
        
        final TaskHandle theTask = task;

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {

            public void invoke()
            {
                // schemaIndices stays null unless a column subset is built; when built, it maps
                // each output position to the iterator's column position.
                int[] schemaIndices = null;
                ArrayList<TableSchemaColumn> preparedSchema = null;
                int schemaSize = 0;
                
                // Only build a filtered schema when a strict subset of the columns is selected
                if (!NativeDataLayerUtility.isNull(request.getSelectedFields()) && request.getSelectedFields().size() != 0 && ((schema.size() - request.getSelectedFields().size()) > 0))
                {
                    preparedSchema = new ArrayList<TableSchemaColumn>();
                    schemaIndices = new int[request.getSelectedFields().size()];

                    // Example: schema [A, B, C] with selected fields [C, A] gives schemaIndices
                    // [2, 0] and preparedSchema [C, A], so output order follows the selection. A
                    // selected name missing from the schema is skipped, which leaves schemaSize
                    // below the array length, and the unused tail is never read. A selection as
                    // large as the schema takes the else branch and keeps every column in schema
                    // order.
                    for (int i=0;i < request.getSelectedFields().size(); i++)
                    {
                        String fieldName = request.getSelectedFields().get(i).getFieldName();
                        for (int j = 0; j < schema.size(); j++)
                        {
                            // Names compare exactly and case-sensitively, and the first schema
                            // column with a matching name wins.
                            if (schema.get(j).getName().equals(fieldName))
                            {                                
                                schemaIndices[schemaSize] = j;
                                preparedSchema.add((schema.get(j)));
                                schemaSize++;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    schemaSize = schema.size(); 
                    preparedSchema = schema;
                }
             
                // The loader builds its row buffer for the chosen schema and receives errorHandler
                // for reporting. A null result ends the task without calling finished or handler.
                IDataRow row = loader.prepare(preparedSchema, context, errorHandler);
                if (row == null)
                    return;

                // Values are set on the wrapper by output column position, from 0 to schemaSize -
                // 1.
                DataRowWrapper rowWrapper = new DataRowWrapper(row, preparedSchema);
                // Get the maxRow to fetch the row count. If the max row value is not present, set the max row count to 0.
                int maxRowCount = NativeDataLayerUtility.isNullInt(request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(request.getMaxRows());
                int count = 0;
                boolean isFilteredColumns = schemaIndices != null;
                // An absent maxRows or a value of 0 means no limit. With maxRows 3, rows are
                // appended while count is 0, 1 and 2; on the fourth pass moveNext is still called
                // before count < 3 stops the loop.
                while (dataIterator.moveNext() && (maxRowCount == 0 || count < maxRowCount))
                {
                    ArrayList rowData = dataIterator.getCurrent();
                    // This branch copies the iterator row by position and turns values that
                    // NativeDataLayerUtility treats as null into explicit null cells.
                    if (schemaIndices == null)
                    {
                        for (int j = 0; j < schemaSize; j++) {
                            Object value = isFilteredColumns ? rowData.get(schemaIndices[j]) : rowData.get(j);
                            if (NativeDataLayerUtility.isNull(value))
                                rowWrapper.setNullValue(j);
                            else
                                rowWrapper.setValue(j, value);
                        }
                    } else {
                        // In the subset branch, values are picked through schemaIndices and passed
                        // to setValue as they are, with no null check.
                        for(int j=0;j<schemaSize;j++)
                            rowWrapper.setValue(j, rowData.get(schemaIndices[j]));
                    }
                    // A false result from appendRow stops the task at once, so finished and
                    // handler are not called for this load.
                    if (!loader.appendRow(errorHandler))
                        return;
                    count++;
                }
                // finished is called even when the iterator yielded no rows. handler runs only
                // when finished returns true and this task's handle was not cancelled, so a
                // cancelled load completes without a callback.
                boolean result = loader.finished(false, errorHandler);
                    if (!theTask.getIsCancelled()) {
                        if (result) {
                            handler.invoke();
                        }
                    }
            }

        }, errorHandler);
        return task;
    }

    public ArrayList<String> getSupportedContentTypes()
    {
        return null;
    }

    /**
     * Returning true tells callers they may pass selected fields, which loadIteratorData uses to
     * narrow and reorder the columns.
     */
    public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem)
    {
        return true;
    }

    public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request, DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        // A fresh RequestContext carries only the request's data source list, so
        // DashboardModelUtils can look up the data source of the requested item.
        RequestContext requestContext = new RequestContext();
        requestContext.setDataSources(request.getDataSources());

        BaseDataSource ds = DashboardModelUtils.getDataSource(request.getDataSourceItem(), requestContext);
        IInMemoryDataService imds = context.getInMemoryData();
        if (imds == null)
        {
            errorHandler.invoke(new ReportPlusError("No in-memory data provider configured"));
            // A new empty handle is returned so callers still get a task on this error path.
            return new TaskHandle();
        }
        
        // The service calls handler or errorHandler with the result, and its handle is returned to
        // the caller unchanged.
        return imds.getSchema(context, request.getRequestContext().getUserContext(), ds, request.getDataSourceItem(), handler, errorHandler);
    }
    
}
