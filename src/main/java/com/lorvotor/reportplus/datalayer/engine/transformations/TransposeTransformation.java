/*
 * Builds a transposed copy of a dataset. The source table is fetched, refused when it has more
 * rows than MAX_ROWS, and wrapped in an InMemoryTransposedTable whose columns are the source rows.
 * Column types are inferred on that view, and getTransposedFields and updateSchemaColumnNames give
 * every column a unique display name. Each column is then built as numbers, formatted strings or
 * parsed dates. The new InMemoryDataset and its fields go to the success block, while fetch
 * failures and the row-limit error go to the error block. One NativeTransposeFixedFormatter is
 * created on first use and reused by all three formatting helpers.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RawDataAnalyzer;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.InMemoryDataset;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.transpose.InMemoryTransposedTable;
import com.lorvotor.reportplus.datalayer.engine.transpose.NativeTransposeFixedFormatter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Turns source rows into columns and columns into rows. Source tables with more than MAX_ROWS rows
 * are rejected, because each source row becomes a transposed column.
 */
public class TransposeTransformation implements IDatasetTransformation
{
    /**
     * Checked against the source row count, which becomes the transposed column count, not against
     * the transposed rows; a source of 201 rows fails with CANT_TRANSPOSE_DATA before any work is
     * done. Being a public static, a change applies to every instance.
     */
    public static int MAX_ROWS = 200;
    /**
     * Created lazily by formatDate and formatNumber and kept for the life of this instance.
     */
    NativeTransposeFixedFormatter _fixedFormatter;

    @Override
    public String getTransformationName()
    {
        return "TransposeTransformation";
    }

    /**
     * Optional cap on transposed rows, that is, on how many source columns after the first are
     * used. Null is passed on as -1, which InMemoryTransposedTable treats as no cap.
     */
    private Number _maxRows;
    public Number setMaxRows(Number value)
    {
        _maxRows = value;
        return value;
    }
    
    public Number getMaxRows()
    {
        return _maxRows;
    }

    /**
     * Carries both result blocks into the anonymous table callback below.
     */
    class TransformCallbacks
    {
        public DataLayerTransformDatasetSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    }

    @Override
    public TaskHandle transform(IDataLayerContext context, TabularDataServiceRequest request, final TransformDataset dataset, DataLayerTransformDatasetSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        final TransformCallbacks callbacks = new TransformCallbacks();
        callbacks.handler = handler;
        callbacks.errorHandler = errorHandler;

        // The result arrives only through the blocks; the TaskHandle returned at the end is
        // created with no arguments and is not linked to this fetch.
        dataset.getDataset().getTabularData(context, request.getRequestContext(), 0, new DataLayerInMemoryTableSuccessBlock()
        {
            public void invoke(InMemoryDataTable table)
            { 
                // Returns right after reporting, so the success handler is never also invoked for
                // a rejected table.
                if (table.getRowCount() > TransposeTransformation.MAX_ROWS)
                {
                    callbacks.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.CANT_TRANSPOSE_DATA, "Can't transpose data! There is a limit of 200 rows to allow transpose.", null));
                    return;
                }
                
                RawDataAnalyzer typeAnalyzer = new RawDataAnalyzer();
                // A view, not a copy: every read goes back to table.
                InMemoryTransposedTable transposeRawData = new InMemoryTransposedTable(table, NativeDataLayerUtility.isNullInt(TransposeTransformation.this.getMaxRows()) ? -1 : NativeDataLayerUtility.unwrapInt(TransposeTransformation.this.getMaxRows()));
                // Types are inferred on the transposed view, so the values in each source row
                // decide the type of its new column.
                ArrayList<TableSchemaColumn> schema = typeAnalyzer.inferTypes(transposeRawData, 50, null);
                ArrayList<Field> transposedFields = TransposeTransformation.this.getTransposedFields(schema, transposeRawData);
                // Must run after getTransposedFields: it copies the unique, formatted names into
                // schema by index, so the DataColumns built below carry the same names as
                // transposedFields.
                TransposeTransformation.this.updateSchemaColumnNames(schema, transposedFields);
                ArrayList<DataColumn> dataColumns = new ArrayList<DataColumn>();
                Object[] labels;

                // Walks the transposed columns (the name column plus one per source row) and
                // indexes schema with the same i, so inferTypes must return one entry per column.
                for (int i = 0; i < transposeRawData.getColumnCount(); i++)
                {
                    // Numeric columns become double arrays; values that are neither numbers nor
                    // strings end up as NaN.
                    if (schema.get(i).getType() == DashboardDataType.NUMBER)
                    {
                        dataColumns.add(new DataColumn(schema.get(i), transposeRawData.getValuesForColumn(i)));
                    }
                    else if (schema.get(i).getType() == DashboardDataType.STRING1)
                    {
                        // String columns may still hold dates and numbers, which are formatted to text
                        labels = transposeRawData.getLabelsForColumn(i);
                        for (int j = 0; j < labels.length; j++)
                        {
                            if (labels[j] instanceof Calendar)
                            {
                                labels[j] = TransposeTransformation.this.formatDate((Calendar)labels[j]);
                            }
                            else if (labels[j] instanceof Double)
                            {
                                // US-locale format without grouping, so 1234.5678 becomes
                                // "1234.568".
                                labels[j] = TransposeTransformation.this.formatNumber((Double)labels[j]);
                            }
                        }
                            
                        dataColumns.add(new DataColumn(schema.get(i), labels));
                    }
                    else
                    {
                        // For the remaining types, string labels are parsed with the column's
                        // inferred date format, and other labels are kept as they are.
                        labels = transposeRawData.getLabelsForColumn(i);
                        TransposeTransformation.this.updateLabels(labels, schema.get(i).getDateFormat());
                        dataColumns.add(new DataColumn(schema.get(i), labels));
                    }
                }
                    
                
                // The row count comes from the transposed view, so a maxRows cap shortens every
                // column equally.
                InMemoryDataset newDataset = new InMemoryDataset(dataColumns, transposeRawData.getRowCount());
                TransformDataset result = new TransformDataset(newDataset, transposedFields);
                callbacks.handler.invoke(result);    
            }
        }, callbacks.errorHandler);

        return new TaskHandle();
    }

    /**
     * Builds one Field per schema entry, in the same order, with name and label equal and the type
     * copied from the schema.
     */
    private ArrayList<Field> getTransposedFields(ArrayList<TableSchemaColumn> schema, InMemoryTransposedTable transposeRawData)
    {
        ArrayList<String> columnNames = new ArrayList<String>();
        ArrayList<Field> transposedFields = new ArrayList<Field>();
        for (int i = 0; i < schema.size(); i++)
        {
            String schemaName = schema.get(i).getName();
            DashboardDataType schemaType = schema.get(i).getType();
            String originalColumnName = schemaName;
            // For date-typed columns, the name is rewritten through the fixed formatter only when
            // both the name and the format are present and the parse gives a date; otherwise the
            // inferred name stays.
            if (schemaType == DashboardDataType.DATE_TIME || schemaType == DashboardDataType.DATE || schemaType == DashboardDataType.TIME)
            {
                String dateFormat = schema.get(i).getDateFormat();
                if (!StringHelper.isNullOrEmpty(schemaName) && !StringHelper.isNullOrEmpty(dateFormat))
                {   // Parse the inferred date string to a Calendar so it can be formatted
                    Calendar datetime = NativeDateUtility.parseString(schemaName, dateFormat);
                    if (!NativeDateUtility.dateIsNull(datetime))
                        originalColumnName = formatDate(datetime, schema.get(i).getType());
                }
            }   // Make duplicate names unique by appending a postfix starting at 2
            String currentColumnName = originalColumnName;
            int postfix = 2;
            // Each name is checked against all earlier ones. Three columns named Q1 become Q1,
            // Q1_2 and Q1_3, with the third trying Q1_2 first; if a column named Q1_2 already
            // exists, a later duplicate Q1 skips to Q1_3.
            while (columnNames.contains(currentColumnName))
            {
                currentColumnName = originalColumnName + "_" + postfix;
                postfix++;
            }
            columnNames.add(currentColumnName);
                
            Field newField = new Field();

            newField.setFieldName(currentColumnName);
            newField.setFieldLabel(currentColumnName);
            newField.setFieldType(schema.get(i).getType());
            transposedFields.add(newField);
        }
        
        return transposedFields;
    }

    private void updateSchemaColumnNames(ArrayList<TableSchemaColumn> schema, ArrayList<Field> transposedFields)
    {
        // Indexes transposedFields by schema position, which works because getTransposedFields
        // makes exactly one field per schema entry.
        for (int i = 0; i < schema.size(); i++)
        {
            schema.get(i).setName(transposedFields.get(i).getFieldName());
        }
    }

    // Parses string labels into dates using the given format
    private void updateLabels(Object[] labels, String dateFormat) 
    {
        // Changes the array in place; labels that are not strings, including null, are left
        // unchanged.
        for (int i = 0; i < labels.length; i++)
        {
            if (labels[i] instanceof String)
                labels[i] = NativeDateUtility.parseString(labels[i].toString(), dateFormat);
        }
    }
    
    /**
     * The type is passed on, but TransposeFixedFormatterBase.formatDate replaces it with
     * DATE_TIME, so this overload and the one below produce the same text.
     */
    private String formatDate(Calendar dateTime, DashboardDataType type)
    {
        if (this._fixedFormatter == null)
            this._fixedFormatter = new NativeTransposeFixedFormatter();
        
        return _fixedFormatter.formatDate(dateTime, type, null, false);        
    }
    
    private String formatDate(Calendar dateTime)
    {
        if (this._fixedFormatter == null)
            this._fixedFormatter = new NativeTransposeFixedFormatter();
        
        return _fixedFormatter.formatDate(dateTime, DashboardDataType.DATE_TIME, null, false);        
    }
    
    /**
     * Receives the Double labels from transform unboxed.
     */
    private String formatNumber(double value)
    {
        if (this._fixedFormatter == null)
            this._fixedFormatter = new NativeTransposeFixedFormatter();
        
        return _fixedFormatter.formatNumber(value);        
    }
}
