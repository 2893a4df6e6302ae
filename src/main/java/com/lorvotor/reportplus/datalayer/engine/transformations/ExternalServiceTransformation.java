/*
 * Sends the input dataset's rows to an external data-processing service and returns the service
 * output as an in-memory dataset. transform requires a db-backed input and runs a raw data query
 * capped at MaxServiceCallInputRows, rejecting truncated results. It converts the columns into
 * service input through MLProcessor and runs the task through executeDataTask, where only AzureML
 * tasks are supported. processResult then turns the returned lists into data columns. Cancellation
 * of the returned handle is checked after each asynchronous step, before any further work.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.reportplus.dashboardmodel.AzureMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingOutputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.ServiceAdditionalTable;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataset;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.ml.AzureTaskExecutor;
import com.lorvotor.reportplus.datalayer.engine.ml.MLProcessor;

import java.util.ArrayList;

public class ExternalServiceTransformation implements IDatasetTransformation {

	/**
	 * Used both as the query row limit and as the bound reported when the table comes back
	 * truncated.
	 */
	private static final int MaxServiceCallInputRows = 5000;

    private ServiceAdditionalTable _serviceSpec;
    private AzureTaskExecutor _azureExecutor;

    public String getTransformationName() {
    	return "ExternalService";
    }
    
    public ExternalServiceTransformation(ServiceAdditionalTable table) {
        _serviceSpec = table;
        _azureExecutor = new AzureTaskExecutor();
    }

    public DataProcessingTask getDataProcessingTask() {
    	return _serviceSpec.getDataProcessingTask();
    }
    
    public String getTableAlias() {
    	return _serviceSpec.getAlias();
    }
    
    public TaskHandle transform(final IDataLayerContext context, final TabularDataServiceRequest request,  
    	final TransformDataset transformDataset, final DataLayerTransformDatasetSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
        
        final TaskHandle capturedTask = new TaskHandle();
		final IDataset inputDataset = transformDataset.getDataset();
        // A non-db input is reported synchronously, and the returned handle has no internal task.
        if (!(inputDataset instanceof IDbDataset)) {
            errorHandler.invoke(new ReportPlusError("Invalid dataset in External transformation, expected db"));
            return capturedTask;
        }

        //Get data from the tabular data source
        IDbDataset inputDbDataset = (IDbDataset)inputDataset;                
        IQuery rawQuery = inputDbDataset.getQueryGenerator().generateRawDataQuery(MaxServiceCallInputRows, true, context, request.getRequestContext());
        
        inputDbDataset.runTabularDataQuery(context, request.getRequestContext(), rawQuery, MaxServiceCallInputRows, 
            new DataLayerInMemoryTableSuccessBlock() {
                public void invoke(final InMemoryDataTable table) {
                    // A cancelled handle stops the chain here, so no service call is made.
                    if (capturedTask.getIsCancelled()) {
                        return;
                    }
                    
                    // A truncated table means the source had more rows than the cap. It is
                    // rejected rather than sent in part.
                    if (table.getTruncated()) {
                        errorHandler.invoke(new ReportPlusError("Number of rows exceed the limit to call an external service: " + MaxServiceCallInputRows));
                        return;
                    }

                    final DataProcessingTask dataTask = _serviceSpec.getDataProcessingTask();
                    // The totals-row flag is passed along so the conversion can account for that
                    // extra row.
                    ArrayList inputData = MLProcessor.getInputData(table.getDataColumns(), table.getRowCount(), table.getHasTotalsRow(), 
                        dataTask.getInputFields(), errorHandler);

                    // The service call is registered on capturedTask so that cancelling the outer
                    // handle also reaches it.
                    capturedTask.addInternalTask(executeDataTask(context, dataTask, inputData, dataTask.getParameters(), dataTask.getOutputFields(),
                    	new DataLayerObjectSuccessBlock() {
                        public void invoke(Object o) {
                        	if (capturedTask.getIsCancelled()) {
                        		return;                        	
                        	}
                        	
                        	ArrayList result = (ArrayList)o;
                            processResult(context, table, dataTask, result, _serviceSpec.getAlias(),
                                handler, errorHandler);
                        }
                    }, errorHandler));
                }
            }, errorHandler);
        
        return capturedTask;
    }

    /**
     * Dispatches on the task's runtime type. Any non-AzureML task reports an error and gets back
     * an empty handle with nothing running.
     */
    public TaskHandle executeDataTask(IDataLayerContext context, DataProcessingTask dataTask, ArrayList inputData, NativeTypedDictionary parameters, ArrayList<DataProcessingOutputField> outputFields, 
    	DataLayerObjectSuccessBlock successHandler, DataLayerErrorBlock errorHandler) {
        if (dataTask instanceof AzureMLDataProcessingTask) {
            return _azureExecutor.executeDataTask(context, (AzureMLDataProcessingTask)dataTask, inputData, parameters, outputFields, successHandler, errorHandler);
        }
        else {
            errorHandler.invoke(new ReportPlusError("ML provider not supported"));
        }
        return new TaskHandle();
    }
    
    private void processResult(IDataLayerContext context, InMemoryDataTable srcTable, DataProcessingTask dataTask,
    	ArrayList lists, String tableAlias, DataLayerTransformDatasetSuccessBlock handler, DataLayerErrorBlock errorHandler) {
    
        // The first result list sets the row count. An empty or null-headed result is reported as
        // an error.
        Object firstList = lists.size() == 0 ? null : lists.get(0);
        if (firstList == null) {
            errorHandler.invoke(new ReportPlusError("Empty result from service"));
            return;
        }

        int rowCount = 0;
        // Any first list that is not a DoubleArrayBackedList is read as an ObjectArrayBackedList.
        if (firstList instanceof DoubleArrayBackedList) {
            rowCount = ((DoubleArrayBackedList)firstList).getSize();
        }
        else {
            rowCount = ((ObjectArrayBackedList)firstList).getSize();
        }

        // Excludes the totals row from the source count, so 101 table rows with a totals row give
        // 100. That count is passed alongside the service's row count.
        int srcRowCount = srcTable.getRowCount();
        if (srcTable.getHasTotalsRow()) {
            --srcRowCount;
        }
        
        ArrayList dataColumns = MLProcessor.getResultDataColumns(context, srcTable.getDataColumns(), dataTask, lists, tableAlias, srcRowCount, rowCount, errorHandler);
        // A null result means MLProcessor has already reported the error.
        if (dataColumns == null) {
            return;
        }

        InMemoryDataset dataset = new InMemoryDataset(dataColumns, rowCount);
        // The result carries no transposed fields.
        handler.invoke(new TransformDataset(dataset, null));
    }
}
