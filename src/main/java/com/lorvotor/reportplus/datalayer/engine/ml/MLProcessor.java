/*
 * Runs a machine-learning post-transformation on a data table. Each data row becomes a map of
 * input values taken from named table columns or from fixed strings. The maps go to an Azure task
 * executor, which returns one list per output field, and those lists become a new table. In
 * combining mode the output columns are placed beside the source rows, one row each; in appending
 * mode they are added as new rows after the source rows. In both modes a totals row is left out of
 * the counts. Failures go to the error block, and processing then stops.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.AzureMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingInputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingOutputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.MLPostTransformation;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MLProcessor extends BaseDataTableProcessor {
	/**
	 * A single executor is created per processor and is shared by every call made on it.
	 */
	private AzureTaskExecutor _azureExecutor = new AzureTaskExecutor();
	
	public MLProcessor() {
	}
    
    public TaskHandle executeMLModel(final IDataLayerContext context, final IDataTable table,
    		MLPostTransformation transformation,
            final DataLayerDataTableSuccessBlock successHandler, final DataLayerErrorBlock errorHandler) {
    	// Delegates to executeModel.
    	return executeModel(context, table, transformation, successHandler, errorHandler);
	}
    
    private TaskHandle executeModel(final IDataLayerContext context, final IDataTable table,
    		MLPostTransformation transformation,
            final DataLayerDataTableSuccessBlock successHandler, final DataLayerErrorBlock errorHandler) {
    	// The anonymous success block below captures these final copies. The transformation
    	// parameter itself is not declared final.
    	final IDataLayerContext closureContext = context;
    	final IDataTable closureTable = table;
    	final MLPostTransformation closureTransformation = transformation;
    	final DataLayerDataTableSuccessBlock closureSuccessHandler = successHandler;
    	final DataLayerErrorBlock closureErrorHandler = errorHandler;
    	
    	DataProcessingTask dataTask = closureTransformation.getDataProcessingTask();

    	// The Azure task is the only kind handled. Any other task falls through to the error
    	// below.
    	if(dataTask instanceof AzureMLDataProcessingTask) {
        	ArrayList inputData = getInputData(EngineUtility.getDataColumns(closureTable), 
        			closureTable.getRowCount(), closureTable.hasTotalsRow(), 
        			dataTask.getInputFields(), closureErrorHandler);
        	
        	// getInputData has already invoked the error block, so an empty handle is returned and
        	// nothing is sent.
        	if (inputData == null)
        		return new TaskHandle();
        	
        	return _azureExecutor.executeDataTask(closureContext, 
        			(AzureMLDataProcessingTask)dataTask, inputData, dataTask.getParameters(), dataTask.getOutputFields(), 
        			new DataLayerObjectSuccessBlock() {
		                @Override
		                public void invoke(final Object o) {
		                    // The result list is index-aligned with the task's output fields.
		                    ArrayList result = (ArrayList)o;
		                    
		                    IDataTable resultTable = createTableWithResult(closureContext, closureTable, closureTransformation,
		                    		result, closureErrorHandler);
		                    
		                    // A null table means createTableWithResult has already reported an
		                    // error, so the success handler is not called.
		                    if (resultTable != null)
		                    	closureSuccessHandler.invoke(resultTable);
		                }
		            }, closureErrorHandler);
    	}
    	
    	// This line is reached only for tasks that are not AzureMLDataProcessingTask, because the
    	// Azure branch returns.
    	closureErrorHandler.invoke(new ReportPlusError("Unsupported data processing task"));
    	return new TaskHandle();
    }

    /**
     * Builds one HashMap per data row, keyed by each input field's input column name. Every field
     * must either name a table column through its result column name or carry a fixed value. The
     * first field that does neither, or that names a missing column, invokes errorHandler and
     * returns null.
     */
    public static ArrayList getInputData(ArrayList dataColumns, int rowCount, 
    		boolean hasTotalRow, ArrayList<DataProcessingInputField> inputFields, 
    		DataLayerErrorBlock errorHandler) {
    	ArrayList inputData = new ArrayList();
    	
    	// The row at the last index is excluded, so that totals row is never sent as input.
    	if (hasTotalRow)
    		rowCount--;
    	
    	int inputColumnCount = inputFields.size();
    	int dataColumnCount = dataColumns.size();
    	
    	ArrayList<String> inputColumnNames = new ArrayList<String>();
    	int[] inputColumnPositions = new int[inputColumnCount];
    	ArrayList<String> fixedValues = new ArrayList<String>();
    	
    	// All field-to-column positions are resolved before any row is built, so a bad field fails
    	// before any row work is done.
    	for (int i = 0; i < inputColumnCount; i++) {
    		DataProcessingInputField inputField = inputFields.get(i);
    		String inputFieldName = inputField.getInputColumnName();
    		String resultColumnName = inputField.getResultColumnName(); 
    		
    		if (StringHelper.isNullOrEmpty(inputFieldName)) {
    			errorHandler.invoke(new ReportPlusError("No field name specified for input column #" + i));
    			return null;
    		}
    		
    		inputColumnNames.add(inputFieldName);
    		
    		if (!StringHelper.isNullOrEmpty(resultColumnName)) {
    			// This placeholder keeps fixedValues index-aligned with inputFields for fields
    			// that read from a column.
    			fixedValues.add("");
    			int index = -1;
    			
    			// This is a linear search by exact name. If column names repeat, the first match
    			// wins.
    			for (int c = 0; c < dataColumnCount; c++) {
    	        	DataColumn dataColumn = (DataColumn)dataColumns.get(c);
    	        	
    	            if (resultColumnName.equals(dataColumn.name)) {
    	            	index = c;
    	            	break;
    	            }
    			}
    			
    			if (index < 0) {
    				errorHandler.invoke(new ReportPlusError("Column not found: " + resultColumnName));
    				return null;
    			}
    			
    			inputColumnPositions[i] = index;
    		}
    		else {
    			String fixedValue = inputField.getFixedValue();
    			// Only null is rejected here, so an empty fixed value is accepted and sent as is.
    			if (fixedValue == null) {
        			errorHandler.invoke(new ReportPlusError("No result column name specified for input column #" + i));
        			return null;
        		}
    			
    			fixedValues.add(fixedValue);
        		// A position of -1 tells the row loop to use the fixed value.
        		inputColumnPositions[i] = -1;
    		}
    	}    	
    	
    	for (int r = 0; r < rowCount; r++) {
    		HashMap rowData = new HashMap();
    		
    		for (int inputIndex = 0; inputIndex < inputColumnCount; inputIndex++) {
    			String name = inputColumnNames.get(inputIndex);
    			int position = inputColumnPositions[inputIndex];
    			
    			if (position < 0) {
    				rowData.put(name, fixedValues.get(inputIndex));
    			}
    			else {
    				DataColumn dataColumn = (DataColumn)dataColumns.get(position);
    				
    	    		// Dates are sent as XML date-time strings and numbers as wrapped doubles. A
    	    		// null date or a NaN number leaves its key out of the row map entirely, while
    	    		// other types turn null into "". For example, a NaN in a Price column yields a
    	    		// row map with no Price key.
    	    		switch (dataColumn.type) {
    	    		case DATE_TIME:
    	    		case DATE: 
    	    		case TIME: {
    	            	Calendar date = dataColumn.labels == null 
    	            			? null : (Calendar)NativeNullableUtility.unwrapNull(dataColumn.labels[r]);
    	            	
    	            	if (!NativeNullableUtility.isNullDateTime(date))
    	            		rowData.put(name, NativeDataLayerUtility.serializeXmlDateTime(
    	            				NativeNullableUtility.unwrapDateTime(date)));
    	    		}
    	                break;
    	                
    	    		case NUMBER: {
    	            	double data = dataColumn.values == null 
    	            			? Double.NaN : dataColumn.values[r];
    	            	
    	            	if (!Double.isNaN(data))
    	            		rowData.put(name, NativeDataLayerUtility.wrapDouble(data));
    	    		}
    	                break;
    	    		default: {
    	            	Object value = dataColumn.labels == null 
    	            			? null : NativeNullableUtility.unwrapNull(dataColumn.labels[r]);
    	            	
    	            	rowData.put(name, value == null ? "" : value.toString());
    	    		}
    	    			break;
    	    		}
    			}
    		}
    		
        	inputData.add(rowData);
    	}
    	
    	return inputData;
    }
    
    /**
     * Row count is taken from the size of the first returned list, and the other lists are
     * expected to match it. An empty or null-first result returns the source table unchanged.
     * srcRowCount excludes the totals row, and appendResults picks which builder runs.
     */
    private static IDataTable createTableWithResult(IDataLayerContext context, IDataTable srcTable,
    		MLPostTransformation transformation, ArrayList lists,
            DataLayerErrorBlock errorHandler) {
    	DataProcessingTask dataTask = transformation.getDataProcessingTask();
    	ArrayList<DataProcessingOutputField> outputFields = dataTask.getOutputFields();
    	boolean appendResults = transformation.getAppendResults();
    	
    	Object firstList = lists.size() == 0 ? null : lists.get(0) ;
    	if (firstList == null)
    		return srcTable;

    	int rowCount, srcRowCount;
    	// Numeric output comes back as a DoubleArrayBackedList. Anything else is cast to
    	// ObjectArrayBackedList.
    	if (firstList instanceof DoubleArrayBackedList)
    	    rowCount = ((DoubleArrayBackedList)firstList).getSize();
    	else 
            rowCount = ((ObjectArrayBackedList)firstList).getSize();
    	
        srcRowCount = srcTable.getRowCount();
        
        if (srcTable.hasTotalsRow())
        	srcRowCount--;
    	
        if (appendResults)
        	return createTableAppendingResults(context, srcTable, 
        			transformation.getDataProcessingTask(), 
        			lists, srcRowCount, rowCount, errorHandler);
        else 
        	return createTableCombiningResults(context, srcTable, 
        			transformation.getDataProcessingTask(), 
        			lists, srcRowCount, rowCount, errorHandler);
    }

    /**
     * Produces the source columns, minus any _rp_rowid column, followed by one column per output
     * field, with rowCount rows. getResultDataColumns rejects a result whose row count differs
     * from the source, so the rows stay aligned one to one.
     */
    private static IDataTable createTableCombiningResults(IDataLayerContext context, IDataTable srcTable,
            DataProcessingTask dataTask, ArrayList lists, int srcRowCount, int rowCount,
            DataLayerErrorBlock errorHandler) {
    	int srcColumnCount = srcTable.getColumnCount();
    	ArrayList srcDataColumns = new ArrayList();
    	
    	for (int i = 0; i < srcColumnCount; i++)
    		srcDataColumns.add(srcTable.getDataColumn(i));
    	
    	ArrayList newDataColumns = getResultDataColumns(context, srcDataColumns, 
    		dataTask, lists, null, srcRowCount, rowCount, errorHandler);
    	
		// Null means the size check failed and the error has already been reported.
		if (newDataColumns == null)
			return null;
    	
    	ArrayList<DataProcessingOutputField> outputFields = dataTask.getOutputFields();
        ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>();

        for (int columnIndex = 0; columnIndex < srcColumnCount; columnIndex++) {        	
            // The same _rp_rowid filter is applied in getResultDataColumns, which keeps newColumns
            // aligned with newDataColumns by index.
            if (!((DataColumn)srcDataColumns.get(columnIndex)).name.equals("_rp_rowid"))
                newColumns.add(srcTable.getColumn(columnIndex));
        }

        int outputFieldCount = outputFields.size();

        for (int fieldIndex = 0; fieldIndex < outputFieldCount; fieldIndex++) {
        	DataProcessingOutputField outputField = outputFields.get(fieldIndex);
            newColumns.add(createResultColumn(null, outputField.getResultColumnName(),
            		outputField.getResultColumnName(), outputField.getFeatureName(), 
            		null, outputField.getDataType()));
        }

        // The row count comes from the result lists, which the size check has already matched to
        // srcRowCount.
        ClientDataTable mergedTable = new ClientDataTable(newColumns, newDataColumns,
            rowCount, false, srcTable.getTruncated(), srcTable.getTransposedFields());
        
        return mergedTable;
    }
    
    /**
     * The source data column objects are reused as they are, and each output list's backing array
     * becomes a new column. With tableAlias "t" and result column "Score", the column is named
     * "t.Score" and labelled "Score"; with no alias it is named "Score". Each output field with
     * type NUMBER must have a DoubleArrayBackedList at the same index, and every other type an
     * ObjectArrayBackedList, or the casts throw.
     */
    public static ArrayList getResultDataColumns(IDataLayerContext context, ArrayList srcDataColumns, 
    	DataProcessingTask dataTask, ArrayList lists, String tableAlias, int srcRowCount, int rowCount,
		DataLayerErrorBlock errorHandler) {
    	
    	// For example, 10 source data rows and 9 results report "expected: 10, received: 9" and
    	// return null.
    	if (rowCount != srcRowCount) {
    		errorHandler.invoke(new ReportPlusError("Invalid result size, expected: " + srcRowCount + ", received: " + rowCount));
			
	    	return null;
    	}
    	
    	ArrayList<DataProcessingOutputField> outputFields = dataTask.getOutputFields();
        int srcColumnCount = srcDataColumns.size();
    	ArrayList newDataColumns = new ArrayList();
    	
        for (int i = 0; i < srcColumnCount; i++) {
        	DataColumn srcDataColumn = (DataColumn)srcDataColumns.get(i);
        	
        	if (!srcDataColumn.name.equals("_rp_rowid"))
        		newDataColumns.add(srcDataColumn);
        }
		
        int outputFieldCount = outputFields.size();

        for (int outputIndex = 0; outputIndex < outputFieldCount; outputIndex++) {
        	DataProcessingOutputField outputField = outputFields.get(outputIndex);
        	
			String resultColumnName = StringHelper.isNullOrEmpty(tableAlias) ? 
					outputField.getResultColumnName() : (tableAlias + "." + outputField.getResultColumnName());
			String resultColumnLabel = outputField.getResultColumnName(); 

            if (outputField.getDataType() == DashboardDataType.NUMBER) {
            	DoubleArrayBackedList doubleList = (DoubleArrayBackedList)lists.get(outputIndex);
            	newDataColumns.add(new DataColumn(new TableSchemaColumn(resultColumnName, resultColumnLabel,
           				outputField.getDataType()), doubleList.getBackingArray()));
            }
            else {
            	ObjectArrayBackedList objectList = (ObjectArrayBackedList)lists.get(outputIndex);
            	newDataColumns.add(new DataColumn(new TableSchemaColumn(resultColumnName, resultColumnLabel,
           				outputField.getDataType()), objectList.getBackingArray()));
            }
		}

		return newDataColumns;
    }

    /**
     * Produces srcRowCount + rowCount rows. The source rows come first with their own values and
     * empty output cells. The rows after them have empty source cells and the returned values. On
     * the last source row, an output field with a reference column is seeded with that column's
     * value so the series joins up. Example: 3 source rows, 2 results and output "Forecast"
     * referencing Sales give Sales {s0,s1,s2,NaN,NaN} and Forecast {NaN,NaN,s2,r0,r1}.
     */
    private static IDataTable createTableAppendingResults(IDataLayerContext context, IDataTable srcTable,
            DataProcessingTask dataTask, ArrayList lists, int srcRowCount, int rowCount,
            DataLayerErrorBlock errorHandler) {
    	ArrayList<DataProcessingOutputField> outputFields = dataTask.getOutputFields();
    	int outputFieldCount = outputFields.size();
    	int srcColumnCount = srcTable.getColumnCount();
    	// With no source rows lastRow is -1, so no row matches it and no value is seeded.
    	int lastRow = srcRowCount - 1;
    	
    	ArrayList resultLists = new ArrayList();
    	int totalColumnCount = srcColumnCount + outputFieldCount;
    	// Indexed over the source columns first and then the output fields, matching the order of
    	// resultLists.
    	boolean[] isNumericColumn = new boolean[totalColumnCount];
    	// Holds the source column index each output field copies on the last source row, or -1
    	// when the field has none.
    	int[] copyFromSrcColumn = new int[outputFieldCount];
    	 	
    	// initialize result lists
        for (int i = 0; i < srcColumnCount; i++) {
            if (srcTable.getColumn(i).getType() == DashboardDataType.NUMBER) {
            	resultLists.add(new DoubleArrayBackedList(rowCount));
            	isNumericColumn[i] = true;
            }
            else 
            	resultLists.add(new ObjectArrayBackedList(rowCount));
        }
        
        for (int outputIndex = 0; outputIndex < outputFieldCount; outputIndex++) {
        	DataProcessingOutputField outputField = outputFields.get(outputIndex);
        	
            if (outputField.getDataType() == DashboardDataType.NUMBER) {
            	resultLists.add(new DoubleArrayBackedList(rowCount));
            	isNumericColumn[srcColumnCount + outputIndex] = true;
            }
            else 
            	resultLists.add(new ObjectArrayBackedList(rowCount));
            
            // A reference column must exist and must have the same data type as the output field,
            // because its value is written into the output field's typed list.
            if (outputField.getReferenceColumn() != null) {
                int srcPos = getColumnIndex(srcTable, outputField.getReferenceColumn());
                
    			if (srcPos < 0) {
    				errorHandler.invoke(new ReportPlusError("Column not found: " + outputField.getReferenceColumn()));
    				return null;
    			}
    			
    			TableColumn srcCol = srcTable.getColumn(srcPos);
    			
    			if (srcCol.getType() != outputField.getDataType()) {
    				errorHandler.invoke(new ReportPlusError("Data type for " + 
    					outputField.getOutputColumnName() + " should match the type for " + srcCol.getName()));
    				return null;
    			}
    			
    			copyFromSrcColumn[outputIndex] = srcPos;
            }
            else {
            	copyFromSrcColumn[outputIndex] = -1;
            }
    	}
        
    	// The loop stops at srcRowCount, so the totals row is not copied.
    	for (int srcRow = 0; srcRow < srcRowCount; srcRow++) {
            for (int columnIndex = 0; columnIndex < srcColumnCount; columnIndex++) {
                if (isNumericColumn[columnIndex]) {
                	((DoubleArrayBackedList)resultLists.get(columnIndex)).add(
                			NativeDataLayerUtility.toDouble(srcTable.getValue(srcRow, columnIndex)));
                }
                else 
                	((ObjectArrayBackedList)resultLists.get(columnIndex)).add(
                			NativeDataLayerUtility.wrapNull(srcTable.getValue(srcRow, columnIndex)));
            }
            
            for (int outputIndex = 0; outputIndex < outputFieldCount; outputIndex++) {
            	int outputPos = srcColumnCount + outputIndex;

            	// Only the last source row gets the copied reference value. Every other source row
            	// gets NaN or a wrapped null in the output columns.
            	if ((srcRow == lastRow) && (copyFromSrcColumn[outputIndex] >= 0)) {
                    if (isNumericColumn[outputPos])
                    	((DoubleArrayBackedList)resultLists.get(outputPos)).add(
                    			NativeDataLayerUtility.toDouble(srcTable.getValue(srcRow, copyFromSrcColumn[outputIndex])));
                    else 
                    	((ObjectArrayBackedList)resultLists.get(outputPos)).add(
                    			NativeDataLayerUtility.wrapNull(srcTable.getValue(srcRow, copyFromSrcColumn[outputIndex])));
            	}
            	else {
            		if (isNumericColumn[srcColumnCount + outputIndex])
            			((DoubleArrayBackedList)resultLists.get(outputPos)).add(Double.NaN);
            		else 
            			((ObjectArrayBackedList)resultLists.get(outputPos)).add(
            					NativeDataLayerUtility.wrapNull(null));
            	}
            }
    	}
    	
    	// The new rows leave the source columns empty and fill the output columns from the result
    	// lists by row index. Each result list must therefore hold at least rowCount values.
    	for (int newRow = 0; newRow < rowCount; newRow++) {
            for (int columnIndex = 0; columnIndex < srcColumnCount; columnIndex++) {
                if (isNumericColumn[columnIndex])
                	((DoubleArrayBackedList)resultLists.get(columnIndex)).add(Double.NaN);
                else 
                	((ObjectArrayBackedList)resultLists.get(columnIndex)).add(
                			NativeDataLayerUtility.wrapNull(null));
            }
            
            for (int outputIndex = 0; outputIndex < outputFieldCount; outputIndex++) {
            	int outputPos = srcColumnCount + outputIndex;

            	if (isNumericColumn[srcColumnCount + outputIndex]) {
            		double[] values = ((DoubleArrayBackedList)lists.get(outputIndex)).getInternalBackingArray();
            		((DoubleArrayBackedList)resultLists.get(outputPos)).add(values[newRow]);
            	}
            	else {
            		Object[] values = ((ObjectArrayBackedList)lists.get(outputIndex)).getBackingArray();
                	((ObjectArrayBackedList)resultLists.get(outputPos)).add(
                			NativeDataLayerUtility.wrapNull(values[newRow]));
            	}
            }
    	}
    	
        ArrayList newDataColumns = new ArrayList();
        ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>();

        // Every source column is carried over, with its name, label and type. Unlike combining
        // mode, an _rp_rowid column is kept here.
        for (int columnIndex = 0; columnIndex < srcColumnCount; columnIndex++) {
        	DataColumn srcColumn = srcTable.getDataColumn(columnIndex);
        	
            if (isNumericColumn[columnIndex]) {
            	DoubleArrayBackedList doubleList = (DoubleArrayBackedList)resultLists.get(columnIndex);
            		
	            newDataColumns.add(new DataColumn(new TableSchemaColumn(srcColumn.name, 
	            	srcColumn.label, srcColumn.type), doubleList.getBackingArray()));
            }
            else {
            	ObjectArrayBackedList objectList =
            			(ObjectArrayBackedList)resultLists.get(columnIndex);
            		
	            newDataColumns.add(new DataColumn(new TableSchemaColumn(srcColumn.name, 
	            	srcColumn.label, srcColumn.type), objectList.getBackingArray()));
            }
            
            newColumns.add(srcTable.getColumn(columnIndex));
        }
        
        for (int outputIndex = 0; outputIndex < outputFieldCount; outputIndex++) {
        	int outputPos = srcColumnCount + outputIndex;
        	DataProcessingOutputField outputField = outputFields.get(outputIndex);

            if (outputField.getDataType() == DashboardDataType.NUMBER) {
            	DoubleArrayBackedList doubleList = (DoubleArrayBackedList)resultLists.get(outputPos);
            		
	            newDataColumns.add(new DataColumn(new TableSchemaColumn(outputField.getResultColumnName(), 
	            		outputField.getResultColumnName(), outputField.getDataType()), doubleList.getBackingArray()));
            }
            else {
            	ObjectArrayBackedList objectList =
            			(ObjectArrayBackedList)resultLists.get(outputPos);
            		
	            newDataColumns.add(new DataColumn(new TableSchemaColumn(outputField.getResultColumnName(), 
	            		outputField.getResultColumnName(), outputField.getDataType()), objectList.getBackingArray()));
            }
            
            // The source column used for seeding, if any, is passed along when the output column
            // is created.
            TableColumn referenceColumn = copyFromSrcColumn[outputIndex] < 0 ? 
            		null : srcTable.getColumn(copyFromSrcColumn[outputIndex]);
            
            newColumns.add(createResultColumn(referenceColumn, outputField.getResultColumnName(),
            	outputField.getResultColumnName(), outputField.getFeatureName(), null, 
            	outputField.getDataType()));
        }

        // The total row count is source data rows plus result rows. The source totals row is not
        // part of either.
        ClientDataTable mergedTable = new ClientDataTable(newColumns, newDataColumns,
            srcRowCount + rowCount, false, srcTable.getTruncated(), srcTable.getTransposedFields());
        return mergedTable;
    }
    
}
