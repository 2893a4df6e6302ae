/*
 * Supplies column types and values to the expression engine so calculated value fields can be
 * evaluated over an already built pivot table. Row-field names map to their column index at the
 * start of the table, and value-field labels map to an offset from a caller-set start column.
 * setCurrentPosition picks the row and the value-column block that later lookups read. getIterator
 * gives the engine a copy that walks the rows of the current scope. sortPostCalculatedFields
 * orders calculated fields through a graph of their references to one another.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprColumnDataProvider;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprDataIterator;
import com.lorvotor.reportplus.datalayer.engine.util.DirectedGraph;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class PivotPostCalculator implements IExprColumnDataProvider {
    private SummarizationSpec summarization;
    private ArrayList<Field> activeFields;
    /**
     * Maps each row field name to its index, which is also the index of its column in dataColumns.
     */
    private HashMap rowFieldsMapping;
    /**
     * Maps each value field's key to its position among the value fields; expression references
     * are resolved against these keys.
     */
    private HashMap valueFieldsMapping;
    private int rowFieldCount;
    // runtime state
    private int row;
    /**
     * Index in dataColumns of the first value column of the block being evaluated; value positions
     * are added to it.
     */
    private int startColumn;
    private ArrayList dataColumns;
    private int rowCount;
    private boolean hasTotalRow;
    // scope
    private int scopeStartRow;
    /**
     * Last row an iterator walks; getCurrentRow reports rows relative to scopeStartRow instead.
     */
    private int scopeLastRow;

    public PivotPostCalculator(SummarizationSpec summarization, ArrayList<Field> activeFields, ArrayList dataColumns, int rowCount, boolean hasTotalRow) {
        this.summarization = summarization;
        this.activeFields = activeFields;
        this.dataColumns = dataColumns;
        this.rowCount = rowCount;
        this.hasTotalRow = hasTotalRow;

        // default scope covers all rows
        scopeStartRow = 0;
        // With rowCount zero this is -1; PivotPostDataIterator raises any last row below its start
        // row up to the start row.
        scopeLastRow = rowCount - 1; 
        // compute field mappings
        rowFieldsMapping = new HashMap();
        valueFieldsMapping = new HashMap();
        rowFieldCount = summarization.getRows().size(); 
        int valueFieldCount = summarization.getValues().size();
        // field name to position for rows
        for (int r = 0; r < rowFieldCount; r++) {
            rowFieldsMapping.put(summarization.getRows().get(r).getFieldName(), r);
        }
        // field label to position for value fields
        for (int v = 0; v < valueFieldCount; v++) {
            SummarizationValueField valueField = summarization.getValues().get(v);
            // A plain aggregated field is keyed by its aggregation label, built from field name
            // and aggregation type; calculated fields, or all fields when original names are kept,
            // are keyed by their own field name.
            String aggFieldName = !valueField.getIsCalculated() && !summarization.getKeepOriginalNameForAggregatedFields() ? DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType()) : valueField.getFieldName(); 
            valueFieldsMapping.put(aggFieldName, v);
        }
    }

    // for iterator
    public PivotPostCalculator(PivotPostCalculator other) {
        // The copy shares the mappings, field lists and columns with the source instead of
        // duplicating them; its row and start column stay zero until setCurrentPosition is called.
        this.summarization = other.summarization;
        this.activeFields = other.activeFields;
        this.dataColumns = other.dataColumns;
        this.rowCount = other.rowCount;
        this.rowFieldCount = other.rowFieldCount;
        this.rowFieldsMapping = other.rowFieldsMapping;
        this.valueFieldsMapping = other.valueFieldsMapping;
        this.hasTotalRow = other.hasTotalRow;
    }

    /**
     * With resetScope false the earlier scope start is kept, so getCurrentRow keeps counting from
     * it; lastScopeRow always replaces the scope end.
     */
    public void setCurrentPosition(int row, int startColumn, boolean resetScope, int lastScopeRow) {
        this.row = row;
        this.startColumn = startColumn;
        if (resetScope)
            this.scopeStartRow = row;
        this.scopeLastRow = lastScopeRow;
    }

    @Override
    public DashboardDataType getColumnType(String columnName) {
        // Value keys are checked first, so a name that is both a value key and a row field
        // resolves as a numeric value.
        if (valueFieldsMapping.containsKey(columnName)) {
            return DashboardDataType.NUMBER;
        } else if (rowFieldsMapping.containsKey(columnName)) {
            Field sourceField = DashboardModelUtils.getField(activeFields, columnName);
            if (sourceField != null) 
                return sourceField.getFieldType();
        }

        // Names matching neither mapping, and row fields not found in activeFields, report
        // STRING1.
        return DashboardDataType.STRING1;
    }

    @Override
    public Object getColumnValue(String columnName) {
        if (valueFieldsMapping.containsKey(columnName)) {
            int pos = (Integer)valueFieldsMapping.get(columnName);
            // Example: startColumn 5 and position 2 read column 7 at the current row.
            DataColumn dataColumn = (DataColumn)dataColumns.get(startColumn + pos);
            return NativeDataLayerUtility.wrapDouble(dataColumn.values[row]);
        } else if (rowFieldsMapping.containsKey(columnName)) {
            int rowPos = (Integer)rowFieldsMapping.get(columnName);
            // Row-field columns are read from the start of dataColumns whatever startColumn is.
            DataColumn rowColumn = (DataColumn)dataColumns.get(rowPos);
            // Columns with labels return the label text; otherwise the numeric value is boxed
            // through wrapDouble.
            if (rowColumn.labels != null) 
                return rowColumn.labels[row];
            else
                return NativeDataLayerUtility.wrapDouble(rowColumn.values[row]);
        }

        // Unknown names yield null.
        return null;
    }

    @Override
    public IExprDataIterator getIterator() {
        // The iterator moves its own copy, so this calculator's row is left unchanged; iteration
        // starts at this scope's first row.
        return new PivotPostDataIterator(rowCount, new PivotPostCalculator(this), scopeStartRow, startColumn, hasTotalRow, scopeLastRow);
    }

    @Override
    public int getCurrentRow() {
        // Example: scopeStartRow 3 and row 5 give 2.
        return row - scopeStartRow;
    }
    
    /**
     * Holds the field being processed in a final local so the anonymous error block below can name
     * it in its message.
     */
    static class SortState  {
        public SummarizationValueField currentField;
        public DataLayerErrorBlock errorHandler;
    }
    // static utility that does the sorting of specified fields
    public static int[] sortPostCalculatedFields(ArrayList<SummarizationValueField> valueFields, DataLayerErrorBlock errorHandler) {
        final SortState state = new SortState();
        state.errorHandler = errorHandler;
        // calcMap holds only calculated fields by name; posMap holds their index within
        // valueFields.
        HashMap calcMap = new HashMap();
        HashMap posMap = new HashMap();

        DirectedGraph graph = new DirectedGraph();
        int valueFieldCount = valueFields.size();
        for (int i = 0; i < valueFieldCount; i++) {
            SummarizationValueField f = valueFields.get(i);
            if (f.getIsCalculated()) {
                // Only calculated fields become graph nodes.
                graph.addNode(f.getFieldName());
                calcMap.put(f.getFieldName(), f);
                posMap.put(f.getFieldName(), i);
            }
        }

        // add edges
        state.currentField = null;
        for (SummarizationValueField field : valueFields) {
            state.currentField = field;
            if (!state.currentField.getIsCalculated())
                continue;
            
            // parse the expression and extract references
            ArrayList<String> references = ExpressionParser.getReferencedColumns(state.currentField.getExpression(),new DataLayerErrorBlock() {
                @Override
                public void invoke(ReportPlusError parseError) {
                    state.errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Parsing failed for field " + state.currentField.getFieldName() + " (" + state.currentField.getExpression() +  "), parsing failed: " + parseError.getErrorMessage(), parseError.getNativeError()));
                }
            });
            // A null reference list ends the sort with null; the error block above reports parse
            // failures with the field name and expression.
            if (references == null)
                return null;
            // add graph edges
            for (String r : references) {
                // skip references to fields that are not calculated
                if (!calcMap.containsKey(r))
                    continue;

                // The edge runs from the field to the calculated field it references.
                graph.addEdge(state.currentField.getFieldName(), r);
            }
        }
        // sort
        ArrayList<String> sortedFieldNames = new ArrayList<String>();
        ArrayList<String> cycleFieldNames = new ArrayList<String>();
        // Fills sortedFieldNames with the order and cycleFieldNames with fields caught in circular
        // references.
        boolean ok = graph.analyzeDependencies(sortedFieldNames, cycleFieldNames);

        if (!ok) {
            // The message lists every field in the reported cycles, and the method returns null.
            state.errorHandler.invoke(new ReportPlusError("Invalid references found: " + EngineUtility.stringListToString(cycleFieldNames)));
            return null;
        }

        int calcCount = calcMap.size();
        int[] sortedFields = new int[calcCount];
        // The result holds indexes into valueFields in sortedFieldNames order; calculated fields
        // at indexes 1 and 3 give a two-element array of 1 and 3 in that order.
        for (int c = 0; c < calcCount; c++) {
            String fieldName = sortedFieldNames.get(c);
            sortedFields[c] = (Integer)posMap.get(fieldName);
        }

        return sortedFields;
    }
}
