/*
 * Builds a pivot table in memory from tabular rows. configure maps the summarization's row, column
 * and value fields to schema positions and sets up one aggregator per measure. addRow files each
 * incoming row under a leaf of a rows tree and a leaf of a columns tree, then adds its measure
 * values to the cell and total containers. buildPivotTable turns the trees into an
 * InMemoryDataTable with one column per row field, one block of measure columns per column leaf,
 * an optional total block and an optional total row. configure must run first, because it creates
 * the roots, mappings, aggregators and total containers that addRow and the result stage read. For
 * data the database already aggregated, totals come from the database results instead of the
 * in-memory containers.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerUserContext;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.UserSettings;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PivotTableBuilder 
{
    /**
     * Column schema of the incoming rows; every mapping array below holds indexes into it, and
     * fieldCount caches its size for getIndexForField.
     */
    private ArrayList<TableSchemaColumn> schema;
    private int fieldCount;

    private TabularDataSpec dataSpec;
    private SummarizationSpec summarization;
    /**
     * Roots of the two axis trees. Each row field adds one level below rowsRoot and each column
     * field one level below columnsRoot; cell data lives in the data container of each column
     * leaf, keyed by row leaf identifier.
     */
    private PivotAxisNode rowsRoot;

    private PivotAxisNode columnsRoot;
    /**
     * Schema index of each row field, in row-field order; rowsSortMapping holds the index of its
     * sort-by field or -1 when it has none. The cols arrays use the same layout for column fields.
     */
    private int[] rowsMapping;
    private int[] rowsSortMapping;
    private int[] colsMapping;
    private int[] colsSortMapping;
    /**
     * Schema index of each measure's source column, or -1 for calculated measures and for names
     * not found in the schema; addRow skips measures mapped to -1.
     */
    private int[] measuresMapping;
    /**
     * Per-level date bucket handed to adjustAggregationDate; null means the value is grouped as it
     * is.
     */
    private DashboardDateAggregationType[] rowsDateAggregation;
    private DashboardDateAggregationType[] colsDateAggregation;
    /**
     * Type and formatting of each column field, used only when createNodeTuple turns Calendar
     * values into tuple text; the type stays null for a field missing from the active fields.
     */
    private DashboardDataType[] colsFieldType;
    private ArrayList colsFieldFormatting;
    /**
     * Fiscal year start month per level, set only for date fields with DateTimeFieldSettings;
     * other levels keep the array default of 0, which adjustAggregationDate checks with
     * FilterUtility.isValidFiscalYearStartMonth.
     */
    private int[] rowsFiscalYear;
    private int[] colsFiscalYear;
    private int rowFieldCount;
    private int colFieldCount;
    private int measureFieldCount;
    /**
     * Per-level sort direction passed to PivotAxisNode.addChild; true unless the active field is
     * sorted DESC.
     */
    private boolean[] ascendingRows;
    private boolean[] ascendingColumns;
    /**
     * Counter for leaf identifiers; processRow hands one out the first time a leaf is reached, so
     * identifiers follow first appearance in the data.
     */
    private int nextNodeId = 0;
    /**
     * One IPivotAggregator per measure, in measure order; every PivotDataContainer is built from
     * this same list, so aggregator position equals measure position.
     */
    private ArrayList aggregators;
    /**
     * totalRow aggregates per column leaf (keyed by its identifier), totalColumn per row leaf, and
     * grandTotal in a single slot keyed by 0. All three stay null when the data came
     * pre-aggregated.
     */
    private PivotDataContainer totalRow;
    private PivotDataContainer totalColumn;
    private PivotDataContainer grandTotal;
    /**
     * Set when values are sorted, filtered or hidden; buildPivotTable then runs
     * PivotTablePostProcessor on the result and may strip columns.
     */
    private boolean needsValuesPostProcessing;
    /**
     * Mirrors the alreadyAggregated flag given to configure; when set, buildPivotTable hands the
     * database results to getResultTable so totals are read from them.
     */
    private boolean processDbTotals;
    // True when the database results come with the value filters applied.
    private boolean valuesFilteredByQuery;
    /**
     * Returns the value it stores; buildPivotTable passes the flag to
     * PivotTablePostProcessor.setValuesFiltered.
     */
    public boolean setValuesFilteredByQuery(boolean value) { return valuesFilteredByQuery = value; }
    /**
     * Cell limit from user settings; it stays null when there is no settings service or no
     * settings, and getResultTable treats null or any value of 0 or less as no limit.
     */
    private Number maxCells;
    private boolean[] measureGrandTotalEnabled;
    /**
     * Language used to localize the grand total label and the total column labels.
     */
    private String userLanguage;

    /**
     * Fills every per-field array from the spec and schema. It reports through errorHandler and
     * returns false when a row or column field, or its sort-by field, is not in the schema; a
     * measure column that is not found is not an error. The arrays are sized from the
     * summarization counts read here, and later stages read the same spec again.
     */
    public boolean configure(
            IDataLayerContext context, 
            IDataLayerUserContext userContext, 
            TabularDataSpec spec, 
            ArrayList<TableSchemaColumn> columns,
            boolean alreadyAggregated,
            ArrayList nonAggregatableMeasures,
            DataLayerErrorBlock errorHandler,
            String userLanguage)
    {
        this.userLanguage = userLanguage;
        
        // Limit the number of returned cells
        //
        if (context.getUserSettingsService() != null)
        {
            UserSettings us = context.getUserSettingsService().getUserSettings(userContext);

            if (us != null) 
            {
                maxCells = us.getMaxInMemoryCells();
            }
        }
        
        this.dataSpec = spec;
        this.summarization = spec.getSummarizationSpec();

        this.schema = columns;

        // Indexed by position among non-calculated measures, as nonAggregatableMeasures is.
        // contains(i) boxes i to Integer, so only Integer entries in nonAggregatableMeasures can
        // match.
        this.measureGrandTotalEnabled = new boolean[summarization.getValues().size()];
        for (int i = 0; i < summarization.getValues().size(); i++) {
            // Measures listed as non-aggregatable get no grand total
            //
            measureGrandTotalEnabled[i] = nonAggregatableMeasures == null ? true : !nonAggregatableMeasures.contains(i);
        }

        this.fieldCount = schema.size();

        // Transposed specs keep their field settings in the transposed list; sort direction,
        // fiscal year, type and formatting are looked up there by field name.
        ArrayList<Field> activeFields = spec.getIsTransposed() ? spec.getTransposedFields() : spec.getFields();

        // Prepare rows and cols
        //
        this.rowFieldCount = summarization.getRows().size();
        this.colFieldCount = summarization.getColumns().size();
        this.measureFieldCount = summarization.getValues().size();

        this.rowsMapping = new int[rowFieldCount];
        this.rowsSortMapping = new int[rowFieldCount];
        this.rowsDateAggregation = new DashboardDateAggregationType[rowFieldCount];
        this.rowsFiscalYear = new int[rowFieldCount];
        this.ascendingRows = new boolean[rowFieldCount];

        this.colsMapping = new int[colFieldCount];
        this.colsSortMapping = new int[colFieldCount];
        this.colsDateAggregation = new DashboardDateAggregationType[colFieldCount];
        this.colsFiscalYear = new int[colFieldCount];
        this.colsFieldType = new DashboardDataType[colFieldCount];
        this.colsFieldFormatting = new ArrayList();
        this.ascendingColumns = new boolean[colFieldCount];
        
        this.measuresMapping = new int[measureFieldCount];

        // prepare rows
        //        
        for (int r = 0; r < rowFieldCount; r++)
        {
            SummarizationDimensionField summField = summarization.getRows().get(r);

            // First schema column whose name equals the field name exactly.
            int index = getIndexForField(summField.getFieldName());
            if (index < 0){
                errorHandler.invoke(new ReportPlusError("Field not found: " + summField.getFieldName()));
                return false;
            }
            rowsMapping[r] = index;

            // -1 marks a level with no sort-by field; processRow then passes no sort value to
            // addChild.
            int sortIndex = -1;
            if (summField.getSortByField() != null)
            {
                sortIndex = getIndexForField(summField.getSortByField());
                if (sortIndex < 0){
                    errorHandler.invoke(new ReportPlusError("Sort Field not found: " + summField.getSortByField()));
                    return false;
                }                    
            }
            rowsSortMapping[r] = sortIndex;

            if (summField instanceof SummarizationDateField)
            {
                rowsDateAggregation[r] = ((SummarizationDateField)summField).getDateAggregationType();
            }
            else
            {
                // Any Calendar value in a non-date row or column field is truncated to its day,
                // except a time of day, which keeps its value.
                rowsDateAggregation[r] = schema.get(index).getType() == DashboardDataType.TIME ? null : DashboardDateAggregationType.DAY;
            }

            Field sourceField = DashboardModelUtils.getField(activeFields, summField.getFieldName());
            if (sourceField != null)
            {
                // Any sorting other than DESC, including none, counts as ascending.
                ascendingRows[r] = sourceField.getSorting() != DashboardSortingType.DESC;

                if (summField instanceof SummarizationDateField && sourceField.getSettings() instanceof DateTimeFieldSettings)
                {
                    // Only date-bucketed fields read a fiscal start month; adjustAggregationDate
                    // uses it to shift YEAR, QUARTER and SEMESTER buckets.
                    rowsFiscalYear[r] = ((DateTimeFieldSettings)sourceField.getSettings()).getDateFiscalYearStartMonth();
                }
            }
            else
            {
                // Field not present in the active fields
                //
                ascendingRows[r] = true; 
            }
        }

        // prepare cols
        //
        for (int c = 0; c < colFieldCount; c++)
        {
            SummarizationDimensionField summField = summarization.getColumns().get(c);

            int index = getIndexForField(summField.getFieldName());
            if (index < 0){
                errorHandler.invoke(new ReportPlusError("Field not found: " + summField.getFieldName()));
                return false;
            }
            colsMapping[c] = index;

            int sortIndex = -1;
            if (summField.getSortByField() != null)
            {
                sortIndex = getIndexForField(summField.getSortByField());
                if (sortIndex < 0){
                    errorHandler.invoke(new ReportPlusError("Sort Field not found: " + summField.getSortByField()));
                    return false;
                }                    
            }
            colsSortMapping[c] = sortIndex;

            // Formatting is resolved in order: the date field's own date formatting, then the
            // source field's formatting, then a context default for the date aggregation or for
            // the field type, with DATE_TIME or STRING1 used as the type when the field is
            // missing.
            FormattingSpec colFormatting = null;
            if (summField instanceof SummarizationDateField)
            {
                colsDateAggregation[c] = ((SummarizationDateField)summField).getDateAggregationType();
                colFormatting = ((SummarizationDateField)summField).getDateFormatting();
            }
            else
            {
                colsDateAggregation[c] = schema.get(index).getType() == DashboardDataType.TIME ? null : DashboardDateAggregationType.DAY;
            }

            Field sourceField = DashboardModelUtils.getField(activeFields, summField.getFieldName());
            if (sourceField != null)
            {
                ascendingColumns[c] = sourceField.getSorting() != DashboardSortingType.DESC;

                if (summField instanceof SummarizationDateField && sourceField.getSettings() instanceof DateTimeFieldSettings)
                {
                    colsFiscalYear[c] = ((DateTimeFieldSettings)sourceField.getSettings()).getDateFiscalYearStartMonth();
                }

                // Left null when the field is missing from the active fields; createNodeTuple
                // passes it on to the date formatting calls.
                colsFieldType[c] = sourceField.getFieldType();
            }
            else
            {
                // Field not present in the active fields
                //
                ascendingColumns[c] = true;
            }

            if (colFormatting == null && sourceField != null)
            {
                colFormatting = sourceField.getFormatting();
            }
            if (colFormatting == null)
            {
                if (summField instanceof SummarizationDateField)
                {
                    colFormatting = context.getFormatting().getDefaultDateAggregationFormattingSpec(
                            sourceField == null ? DashboardDataType.DATE_TIME : sourceField.getFieldType(),
                            ((SummarizationDateField)summField).getDateAggregationType());
                }
                else
                {
                    colFormatting = context.getFormatting().getDefaultFormattingSpec(
                        sourceField == null ? DashboardDataType.STRING1 : sourceField.getFieldType());
                }
            }

            // wrap colFormatting, so it can be null
            this.colsFieldFormatting.add(NativeDataLayerUtility.wrapNull(colFormatting));
        }

        // prepare values
        //
        aggregators = new ArrayList();
        // Schema index of the last matched non-calculated measure, so each pre-aggregated measure
        // searches only after the previous one; calculated measures leave it unchanged.
        int previousValueIndex = -1;

        for (int m = 0; m < measureFieldCount; m++)
        {
            SummarizationValueField valueField = summarization.getValues().get(m);

            int valueIndex;
            if (valueField.getIsCalculated())
            {
                // Expression based field
                //
                valueIndex = -1;
            }
            else
            {
                // Simple column mapping
                // In case data is already aggregated by the database, take the aggregated field from schema
                String columnName = ((alreadyAggregated && !this.summarization.getKeepOriginalNameForAggregatedFields())? 
                    DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType())
                    : valueField.getFieldName());

                // A name not in the schema leaves -1, and addRow then aggregates nothing for this
                // measure. Aggregated columns come in measure order, so of two with one name
                // (Count Rows and Count Non Empty both give "Count of X") each measure takes its own.
                valueIndex = getIndexForField(columnName, alreadyAggregated ? previousValueIndex + 1 : 0);
                // If no column with that name lies after the previous measure's column, the whole
                // schema is searched again, so a measure may reuse an earlier column. Example:
                // schema [Region, Count of X] with two measures labelled Count of X gives 1 for
                // the first; the second finds nothing from 2 and falls back to 1.
                if (valueIndex < 0)
                    valueIndex = getIndexForField(columnName);
                // Math.max keeps the marker from moving back when the fallback finds an earlier
                // column or nothing (-1).
                previousValueIndex = Math.max(previousValueIndex, valueIndex);
            }
            
            measuresMapping[m] = valueIndex;

            // Pre-aggregated data always gets a sum aggregator; see createAggregator.
            IPivotAggregator aggregator = createAggregator(valueField, alreadyAggregated);

            aggregators.add(aggregator);
        }
        
        // semantic postprocessing which is done on result table
        //
        needsValuesPostProcessing = summarization.hasSortingInValues() || summarization.hasFilteringInValues() || DashboardModelUtils.hasHiddenValueFields(summarization.getValues());
        
        // Build the dimensions root
        //
        this.rowsRoot = new PivotAxisNode(null, null, null);
        this.columnsRoot = new PivotAxisNode(null, null, null);
        if (!alreadyAggregated)
        {
            // A hidden total column is still built when post-processing is needed; buildPivotTable
            // removes it with removeColumns after PivotTablePostProcessor has run.
            if (colFieldCount > 0 && (!summarization.getHideGrandTotalCol() || needsValuesPostProcessing))
            {
                totalColumn = new PivotDataContainer(aggregators);
            }

            // With no row fields, a total row is kept whenever there are measures, whatever the
            // hide setting.
            if ((!summarization.getHideGrandTotalRow() && rowFieldCount > 0) || (rowFieldCount == 0 && measureFieldCount > 0))
            {
                totalRow = new PivotDataContainer(aggregators);
            }

            // The grand total exists only where a total row and a total column cross.
            if (totalRow != null && totalColumn != null)
            {
                grandTotal = new PivotDataContainer(aggregators);
            }
        }
        // Pre-aggregated data skips all three containers; the database totals take their place in
        // getResultTable.
        processDbTotals = alreadyAggregated;

        return true;
    }

    /**
     * Feeds the dataset into a PivotTableLoader bound to this builder. In the success block it
     * builds the result table, evaluates post-calculated measures, applies value post-processing
     * and hands the final table to handler. A step that fails has already reported through
     * errorHandler, and handler is then not called.
     */
    public void buildPivotTable(
        final IDataLayerContext context, 
        final RequestContext requestContext,
        final PivotTableDbResults results, 
        final DataLayerInMemoryTableSuccessBlock handler, 
        final DataLayerErrorBlock errorHandler)
    {
        PivotTableLoader loader = new PivotTableLoader(this, summarization);
        results.getDataset().copyToLoader(context, requestContext, loader, new DataLayerSuccessBlock()
        {
            public void invoke() 
            {
                final PivotTableBuilder me = PivotTableBuilder.this;

                // Database results are passed only for pre-aggregated data; otherwise null is
                // passed and totals come from the in-memory containers.
                InMemoryDataTable resultTable = me.getResultTable(context, processDbTotals? results : null, errorHandler);
                if (resultTable == null)
                {
                    return;
                }
                
                if (summarization.hasPostCalculatedValues())
                {
                    // Records on the request's execution info that post-calculated values are
                    // computed through the expression evaluator.
                    requestContext.getExecutionInfo().setPostCalculationViaExprEval(true);
                    boolean ok = calculateFields(context, resultTable, errorHandler);
                    if (!ok)
                    {
                        return;
                    }
                }

                if (needsValuesPostProcessing)
                {
                    PivotTablePostProcessor processor = new PivotTablePostProcessor(summarization);
                    processor.setValuesFiltered(valuesFilteredByQuery);
                    resultTable = processor.process(resultTable);
                    // Both the hidden total column and the hidden measures take part in
                    // post-processing and are dropped only once it is done.
                    if (summarization.getHideGrandTotalCol() || DashboardModelUtils.hasHiddenValueFields(summarization.getValues()))
                    {
                        resultTable = PivotTableBuilder.removeColumns(summarization, resultTable, summarization.getHideGrandTotalCol());
                    }
                }
                
                handler.invoke(resultTable);
            }
        }, errorHandler);
    }

    /**
     * For pre-aggregated data every measure is summed whatever its aggregation type, so the values
     * of rows that land in one cell are added together. Otherwise the aggregation type picks the
     * aggregator, and SUM or any type not listed falls back to a sum.
     */
    private IPivotAggregator createAggregator(SummarizationValueField valueField, boolean alreadyAggregated)
    {
        if (alreadyAggregated)
        {
            return new PivotAggregatorSum();
        }
        else
        {
            switch (valueField.getAggregationType())
            {
                case AVG:
                    return new PivotAggregatorAvg();

                case COUNT_ROWS:
                    return new PivotAggregatorCount();

                case COUNT_NON_EMPTY:
                    return new PivotAggregatorCountNonEmpty();

                case COUNT_DISTINCT:
                    return new PivotAggregatorCountDistinct();

                case MIN:
                    return new PivotAggregatorMin();

                case MAX:
                    return new PivotAggregatorMax();

                case VARIANCE:
                    return new PivotAggregatorVariance();

                case ST_DEV:
                    return new PivotAggregatorStdDev();

                case SUM:
                default:
                    return new PivotAggregatorSum();
            }
        }
    }

    private int getIndexForField(String fieldName)
    {
        return getIndexForField(fieldName, 0);
    }

    /**
     * Linear search from position from to the end of the schema; returns the first index whose
     * name equals fieldName, or -1. A from at or past the end returns -1 without comparing
     * anything.
     */
    private int getIndexForField(String fieldName, int from)
    {
        for (int i = from; i < this.fieldCount; i++)
        {
            TableSchemaColumn column = this.schema.get(i);

            if (column.getName().equals(fieldName))
            {
                return i;
            }            
        }

        return -1;
    }
    
    /**
     * Files one source row: processRow finds or creates the matching leaf on each axis, then every
     * mapped measure value goes to the cell in the column leaf's container and to each total
     * container that exists. The row is dropped entirely when either axis yields null.
     */
    public void addRow(PivotDataRow row)
    {
        PivotAxisNode rowsNode = processRow(row, this.rowsRoot, 
                this.rowFieldCount, this.rowsMapping, this.rowsSortMapping, this.rowsDateAggregation, this.rowsFiscalYear, this.ascendingRows);

        PivotAxisNode colsNode = processRow(row, this.columnsRoot, 
                this.colFieldCount, this.colsMapping, this.colsSortMapping, this.colsDateAggregation, this.colsFiscalYear, this.ascendingColumns);

        if (colsNode != null && rowsNode != null)
        {
            // Column leaves get their data container on first use; a leaf reached only by rows
            // whose row axis yielded null keeps a null container, and getResultTable then adds no
            // values for it.
            if (colsNode.dataContainer == null)
            {
                colsNode.dataContainer = new PivotDataContainer(this.aggregators);
            }

            // Each position is keyed by the other axis' leaf: the cell and the total column by row
            // leaf (one total per row), the total row by column leaf (one total per column), and
            // the grand total by the fixed key 0. They are looked up once and reused for every
            // measure.
            int cellPos = colsNode.dataContainer.getPositionForItem(rowsNode.identifier);
            int totalColCellPos = totalColumn == null ? -1 : totalColumn.getPositionForItem(rowsNode.identifier);
            int totalRowCellPos = totalRow == null ? -1 : totalRow.getPositionForItem(colsNode.identifier);
            int grandTotalCellPos = grandTotal == null ? -1 : grandTotal.getPositionForItem(0);

            for (int m = 0; m < this.measureFieldCount; m++)
            {
                int index = this.measuresMapping[m];

                if (index >= 0)
                {
                    DashboardDataType type = this.schema.get(index).getType();

                    switch (type)
                    {
                        case NUMBER:
                            // NUMBER columns take the double path, with NaN marking a null cell;
                            // every other type passes the raw object, or null, to addValueObject.
                            double dValue = row.isNull(index) ? Double.NaN : row.getNumeric(index);

                            colsNode.dataContainer.addValue(cellPos, dValue, m);

                            if (totalColumn != null)
                            {
                                totalColumn.addValue(totalColCellPos, dValue, m);
                            }

                            if (totalRow != null)
                            {
                                totalRow.addValue(totalRowCellPos, dValue, m);
                            }

                            if (grandTotal != null)
                            {
                                grandTotal.addValue(grandTotalCellPos, dValue, m);
                            }
                            break;

                        default:
                            Object oValue = row.isNull(index) ? null : row.getObject(index);

                            colsNode.dataContainer.addValueObject(cellPos, oValue, m);

                            if (totalColumn != null)
                            {
                                totalColumn.addValueObject(totalColCellPos, oValue, m);
                            }

                            if (totalRow != null)
                            {
                                totalRow.addValueObject(totalRowCellPos, oValue, m);
                            }

                            if (grandTotal != null)
                            {
                                grandTotal.addValueObject(grandTotalCellPos, oValue, m);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the axis trees into columns: one object column per row field, then one double column
     * per measure for each column leaf, then a total block when a total column exists. Rows follow
     * the row-leaf iteration order and may end with a total row. Returns null after reporting when
     * the cell limit is exceeded.
     */
    private InMemoryDataTable getResultTable(IDataLayerContext context, PivotTableDbResults dbResults, DataLayerErrorBlock errorHandler)
    {
        int colCount = this.columnsRoot.getLeafCount();
        int aggCount = aggregators.size();
        // With no row fields there is a single data row when there are measures and either no
        // column fields or at least one column leaf; otherwise the row count is the leaf count of
        // the rows tree.
        int rowCount = (this.rowFieldCount == 0 && (this.colFieldCount == 0 || colCount > 0) && aggCount > 0) ? 1 : this.rowsRoot.getLeafCount();
        
        long maxCells = NativeNullableUtility.unwrapLong(this.maxCells, (long)0);

        // The casts to long keep the product from overflowing int. Example: 2,000 rows × 1,500
        // column leaves × 3 measures gives 9,000,000 cells, which fails against a limit of
        // 5,000,000.
        if (maxCells > 0 && (long)rowCount * (long)colCount * (long)aggCount > maxCells)
        {
            errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.DATA_SIZE_LIMIT_REACHED_PIVOT_CELL_COUNT, "Exceeded limit of rows/cols when building pivot table. Contact support in order to increase this limit.", null));
            return null;
        }

        // True whenever the columns tree has a leaf; it makes addSchemaColumns name measure
        // columns from the leaf tuple.
        boolean hasColumnFields = colCount > 0;
        ArrayList dimensionColumnLists = new ArrayList();

        for (int r = 0; r < rowFieldCount; r++)
        {
            ObjectArrayBackedList list = new ObjectArrayBackedList(rowCount);

            dimensionColumnLists.add(list);
        }

        // Dimension values are collected only during the first column pass, since every pass walks
        // the same row leaves in the same order.
        boolean loadRows = true;
        ArrayList<Field> activeFields = dataSpec.getIsTransposed() ? dataSpec.getTransposedFields() : dataSpec.getFields();
        PivotAxisIterator colIterator = new PivotAxisIterator(columnsRoot, this.colFieldCount);
        PivotAxisIterator rowIterator = new PivotAxisIterator(this.rowsRoot, this.rowFieldCount);

        ArrayList dataColumns = new ArrayList();
        // A total row exists if the in-memory total row does, or if the database returned
        // total-row results or grand-total cells.
        boolean hasTotalRow = this.totalRow != null || (dbResults != null && (dbResults.getTotalRowResult() != null || dbResults.getGrandTotalCellsResult() != null));

        // Maps each measure to its position among non-calculated measures, which is how the
        // database total lists and measureGrandTotalEnabled are indexed; calculated measures get
        // -1. Example: [Sum A, calculated B, Avg C] gives [0, -1, 1].
        int[] valueMapping = new int[aggCount];

        int nonCalcPos = 0;
        for (int a = 0; a < aggCount; a++) {
            SummarizationValueField valueField = summarization.getValues().get(a);
            if (valueField.getIsCalculated()) {
                valueMapping[a] = -1;
            } else {
                valueMapping[a] = nonCalcPos++;
            }
        }

        // One pass per column leaf; if the columns tree yields no leaf, no columns are built here,
        // not even the row dimension columns.
        while (colIterator.moveNext())
        {
            ArrayList doubleLists = new ArrayList();

            for (int i = 0; i < aggCount; i++)
            {
                DoubleArrayBackedList list = new DoubleArrayBackedList(rowCount);

                doubleLists.add(list);
            }

            PivotAxisNode colNode = colIterator.currentNode();

            // Appends one value per row leaf for every measure of this column leaf, plus the
            // dimension values on the first pass.
            loadDataForRows(rowIterator, loadRows, dimensionColumnLists, doubleLists, aggCount, colNode.dataContainer);

            if (loadRows)
            {
                loadRows = false;

                if (hasTotalRow)
                {
                    // The total row label goes after all row leaves, so it is appended only after
                    // the first pass has filled them.
                    addDimensionValuesForTotalRow(dimensionColumnLists);
                }

                // create row columns
                //
                for (int d = 0; d < this.rowFieldCount; d++)
                {
                    SummarizationDimensionField rowField = summarization.getRows().get(d);
                    Field field = DashboardModelUtils.getField(activeFields, rowField.getFieldName());
                    TableSchemaColumn schemaColumn = new TableSchemaColumn();
                    // Type, name and label come from the active field when it exists, else from
                    // the schema type and the summarization field name.
                    schemaColumn.setType(field != null ? field.getFieldType() : schema.get(rowsMapping[d]).getType());
                    schemaColumn.setName(field != null ? field.getFieldName() : rowField.getFieldName());
                    schemaColumn.setLabel(field != null ? DashboardModelUtils.getFieldDisplayName(field) : rowField.getFieldName());

                    DataColumn dataColumn = new DataColumn(schemaColumn, ((ObjectArrayBackedList)dimensionColumnLists.get(d)).getBackingArray());
                    dataColumns.add(dataColumn);
                }
            }

            if (hasTotalRow)
            {
                if (totalRow != null)
                {
                    // Slot of this column leaf in the total row; a negative value means no row
                    // reached the leaf, and every measure then gets NaN.
                    int dataPos = totalRow.getPositionForItemIfPresent(colNode.identifier);

                    for (int a = 0; a < aggCount; a++)
                    {
                        DoubleArrayBackedList doubleList = (DoubleArrayBackedList)doubleLists.get(a);
                        doubleList.add(dataPos >= 0 ? totalRow.endAggregation(dataPos, a) : Double.NaN);
                    }
                }
                else 
                {
                    if (dbResults.getTotalRowResult() != null)
                    {
                        // Database total-row lists are keyed by the column leaf's path, as
                        // getKeyForDbTotals builds it; a missing key gives NaN for every measure.
                        ArrayList valueList = getValueListFromDbTotals(colNode, dbResults.getTotalRowResult());

                        for (int a = 0; a < aggCount; a++) 
                        {
                            int dbPos = valueMapping[a];

                            DoubleArrayBackedList doubleList = (DoubleArrayBackedList)doubleLists.get(a);
                            doubleList.add((valueList != null && dbPos >= 0 && measureGrandTotalEnabled[dbPos]) ? NativeDataLayerUtility.toDouble(valueList.get(dbPos)) : Double.NaN);                            
                        }
                    }

                    // When the database sends grand-total cells but no total column, they are
                    // appended here to the values of this column leaf.
                    if (dbResults.getGrandTotalCellsResult() != null && dbResults.getTotalColumnResult() == null)
                    {
                        for (int a = 0; a < aggCount; a++) 
                        {
                            int dbPos = valueMapping[a];

                            DoubleArrayBackedList doubleList = (DoubleArrayBackedList)doubleLists.get(a);

                            doubleList.add(dbPos >= 0 && measureGrandTotalEnabled[dbPos] ? NativeDataLayerUtility.toDouble(dbResults.getGrandTotalCellsResult().get(dbPos)) : Double.NaN);
                        }
                    }
                }
            }

            // Wraps this leaf's value lists into measure columns named from the leaf's tuple.
            addSchemaColumns(context, dataColumns, aggCount, colNode, doubleLists, hasColumnFields);
        }

        // Total column
        if (totalColumn != null || (dbResults != null && dbResults.getTotalColumnResult() != null))
        {
            // One list per measure, filled with one total per row leaf and then, where available,
            // the grand total entry.
            ArrayList totalColLists = new ArrayList();

            for (int a = 0; a < aggCount; a++)
            {
                DoubleArrayBackedList list = new DoubleArrayBackedList(rowCount);

                totalColLists.add(list);
            }

            // Row totals are loaded only when the first column holds at least one row besides the
            // total row; a table with just the total row gets only the grand total entries below.
            int dataColLength = dataColumns.size() > 0 ? ((DataColumn)dataColumns.get(0)).getLength() : 0;
            if (dataColLength > 0 && (!hasTotalRow || ((DataColumn)dataColumns.get(0)).getLength() > 1))
            {
                if (totalColumn != null)
                {
                    loadDataForRows(rowIterator, false, null, totalColLists, aggCount, totalColumn);
                }
                else
                {
                    // Use results coming from the DB
                    //
                    loadTotalDataForRows(rowIterator, totalColLists, aggCount, valueMapping, dbResults.getTotalColumnResult());
                }
            }

            // Grand total
            if (grandTotal != null)
            {
                // The in-memory grand total sits in one slot keyed by 0; a negative position means
                // no row reached it and yields NaN.
                int grandDataPos = grandTotal.getPositionForItemIfPresent(0);

                for (int a = 0; a < aggCount; a++)
                {
                    DoubleArrayBackedList grandList = (DoubleArrayBackedList)totalColLists.get(a);

                    grandList.add(grandDataPos >= 0 ? grandTotal.endAggregation(grandDataPos, a) : Double.NaN);
                }
            }
            else if (dbResults != null && dbResults.getTotalRowResult() != null) // grand totals coming from the DB
            {
                // Database grand totals are used here only when total-row results came back too; a
                // calculated measure, one with grand totals disabled, or one without grand-total
                // cells gets NaN.
                boolean hasTotalsFromDb = dbResults.getGrandTotalCellsResult() != null;

                for (int a = 0; a < aggCount; a++) 
                {
                    int dbPos = valueMapping[a];
                    DoubleArrayBackedList dbList = (DoubleArrayBackedList)totalColLists.get(a);
                    dbList.add(dbPos >= 0 && hasTotalsFromDb && measureGrandTotalEnabled[dbPos] ? NativeDataLayerUtility.toDouble(dbResults.getGrandTotalCellsResult().get(dbPos)) : Double.NaN);
                }
            }

            // add schema columns
            addSchemaColumns(context, dataColumns, aggCount, null, totalColLists, hasColumnFields);
        }

        // The total row is one extra row past the row leaves.
        int finalRowCount = hasTotalRow ? rowCount + 1 : rowCount;

        return new InMemoryDataTable(dataColumns, finalRowCount, hasTotalRow, false);
    }

    /**
     * Walks every row leaf once and appends, for each measure, the aggregated value of that leaf
     * in dataContainer, or NaN when the leaf has no slot; with loadRows set it also appends the
     * leaf's dimension values. A null container still walks the iterator but appends nothing at
     * all. The iterator is reset at the end so the next column can walk it again.
     */
    private void loadDataForRows(PivotAxisIterator rowIterator, boolean loadRows, ArrayList dimensionColumnLists, ArrayList doubleLists, int aggCount, PivotDataContainer dataContainer)
    {
        while (rowIterator.moveNext())
        {
            if (dataContainer != null)
            {
                PivotAxisNode node = rowIterator.currentNode();

                if (loadRows)
                {
                    addDimensionValuesForNode(dimensionColumnLists, node);
                }

                int identifier = node.identifier;
                int dataPos = dataContainer.getPositionForItemIfPresent(identifier);

                for (int a = 0; a < aggCount; a++)
                {
                    double aggregatedValue;

                    if (dataPos < 0)
                    {
                        aggregatedValue = Double.NaN;
                    }
                    else
                    {
                        aggregatedValue = dataContainer.endAggregation(dataPos, a);
                    }

                    DoubleArrayBackedList doubleList = (DoubleArrayBackedList)doubleLists.get(a);

                    doubleList.add(aggregatedValue);
                }
            }
        }
        rowIterator.reset();
    }

    /**
     * Creates one NUMBER column per measure over the given value lists. For a column leaf, names
     * come from its tuple when column fields exist, or from the measure name or aggregation label
     * otherwise. A null colNode gives the total columns, named after the field plus " Total", with
     * a localized label, and flagged as total columns.
     */
    private void addSchemaColumns(IDataLayerContext context, ArrayList dataColumns, int aggCount, PivotAxisNode colNode, ArrayList doubleLists, boolean hasColumnFields)
    {
        for (int a = 0; a < aggCount; a++)
        {
            // aggCount equals measureFieldCount, since configure adds one aggregator per measure,
            // so a % measureFieldCount is a itself.
            SummarizationValueField valueField = summarization.getValues().get(a % measureFieldCount);
            String valueLabel = DashboardModelUtils.getSummarizationValueFieldDisplayCaption(valueField);

            TableSchemaColumn schemaColumn = new TableSchemaColumn();
            schemaColumn.setType(DashboardDataType.NUMBER);

            // The tuple is stored first because the name and label are then read back from it.
            if (colNode != null){
                schemaColumn.setTuple(createNodeTuple(context, colFieldCount, colNode, valueField));
            }

            if (colNode != null)
            {
                if (hasColumnFields)
                {
                    schemaColumn.setName(getNameFromTuple(schemaColumn.getTuple(), measureFieldCount, null));
                    schemaColumn.setLabel(getNameFromTuple(schemaColumn.getTuple(), measureFieldCount, valueLabel));
                }
                else
                {
                    schemaColumn.setName(
                            valueField.getIsCalculated() || summarization.getKeepOriginalNameForAggregatedFields() ? 
                            valueField.getFieldName() :
                            DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType()));
                    schemaColumn.setLabel(valueLabel);
                }
            }
            else
            {
                schemaColumn.setName(valueField.getFieldName() + " Total");
                // The localization key is built from the serialized aggregation type, and
                // valueLabel is passed along with the user language.
                schemaColumn.setLabel(NativeDataLayerLocalizeUtil.localizeToLanguage("Total_" + DashboardEnumSerialization.writeAggregationType(valueField.getAggregationType()), userLanguage, valueLabel, null));
                schemaColumn.setIsTotalColumn(true);
            }

            DataColumn dataColumn = new DataColumn(schemaColumn, ((DoubleArrayBackedList)doubleLists.get(a)).getBackingArray());

            // The flag is copied to the data column, where removeColumns reads it.
            dataColumn.setIsTotalColumn(schemaColumn.getIsTotalColumn());
            dataColumns.add(dataColumn);
        }
    }

    /**
     * Evaluates post-calculated measures cell by cell in the built table and writes each result
     * into that measure's column of every block. Fields are evaluated in the order
     * sortPostCalculatedFields gives, each with its own parsed evaluator. Returns false after
     * reporting when that order can't be built or an expression fails to parse.
     */
    private boolean calculateFields(IDataLayerContext dlContext, InMemoryDataTable table, DataLayerErrorBlock errorHandler)
    {
        ArrayList dataColumns = table.getDataColumns();
        ArrayList<Field> activeFields = dataSpec.getIsTransposed() ? dataSpec.getTransposedFields() : dataSpec.getFields();        
        int rowCount = table.getRowCount();
        int columnCount = table.getColumnCount();

        PivotPostCalculator columnDataProvider = new PivotPostCalculator(summarization, activeFields, 
                dataColumns, rowCount, table.getHasTotalsRow());
        ArrayList evaluators = new ArrayList();

        // Positions into summarization.getValues() in evaluation order; null means the order could
        // not be built.
        int[] sortedFields = PivotPostCalculator.sortPostCalculatedFields(summarization.getValues(), errorHandler);
        if (sortedFields == null)
        {
            return false;
        }
        int calcCount = sortedFields.length;

        // Prepare expression evaluators
        //
        for (int c = 0; c < calcCount  ; c++)
        {
            int pos = sortedFields[c];
            
            SummarizationValueField field = summarization.getValues().get(pos);
            String expression = field.getExpression();

            ExprParsedExpression parsedExpression = ExpressionParser.parse(expression);
            if (parsedExpression.getError() != null)
            {
                errorHandler.invoke(parsedExpression.getError());
                return false;                               
            }

            ExprEvaluationContext evalContext = new ExprEvaluationContext(columnDataProvider, dlContext);
            // The calculated field name follows the same naming rule as the measure columns built
            // in addSchemaColumns.
            evalContext.setCalculatedFieldName(field.getIsCalculated() || summarization.getKeepOriginalNameForAggregatedFields() ? 
                    field.getFieldName() :
                    DashboardModelUtils.getAggregationLabel(field.getFieldName(), field.getAggregationType()));
            
            ExprEvaluator eval = new ExprEvaluator(evalContext, parsedExpression.getNodes());
            evaluators.add(eval);
        }

        // With more than one row field, scopeValues holds one slot per outer row level, starting
        // as wrapped nulls, and is handed to EngineUtility.getLastScopeRow along with each row.
        ArrayList scopeValues = null;

        if (rowFieldCount > 1)
        {
            scopeValues= new ArrayList();
            for (int i = 0; i < rowFieldCount - 1; i++)
            {
                scopeValues.add(NativeDataLayerUtility.wrapNull(null));
            }
        }

        // Example: 10 rows with a total row give lastRow 8, so row 9 is treated as a scope of its
        // own.
        int lastRow = table.getHasTotalsRow() ? rowCount - 2 : rowCount - 1;// Do not take total row in account

        // Blocks of measureFieldCount columns start right after the row dimension columns; with 2
        // row fields and 3 measures the blocks start at columns 2, 5 and 8, and the total block is
        // walked the same way.
        for (int col = rowFieldCount; col < columnCount; col += measureFieldCount)
        {
            boolean columnScopeChanged = true;
            
            // With at most one row field every non-total row shares one scope ending at lastRow,
            // so the scope resets only on the first row of each block and at the total row.
            int lastScopeRow = rowFieldCount > 1? -1 : lastRow; // Optimization for most common case

            for (int row = 0; row < rowCount; row++)
            {
                // Rows past lastRow, meaning the total row, always start a fresh scope.
                boolean rowScopeChanged = row > lastRow;
                            
                // Once the row passes the end of the current scope, getLastScopeRow gives the end
                // of the next one and the scope is reset.
                if (rowFieldCount > 1 && row > lastScopeRow)
                {
                    // Last row may be different for scope
                    //
                    lastScopeRow = EngineUtility.getLastScopeRow(dataColumns, row, rowFieldCount, lastRow, scopeValues);
                    rowScopeChanged = true;
                }

                for (int evalIndex = 0; evalIndex < calcCount; evalIndex++)
                {                                                
                    ExprEvaluator activeEval = (ExprEvaluator)NativeDataLayerUtility.unwrapNull(evaluators.get(evalIndex));

                    if (activeEval != null){
                        int valuePos = sortedFields[evalIndex];

                        // The provider is told the current cell, whether the scope changed and
                        // where it ends, before the evaluator reads from it.
                        columnDataProvider.setCurrentPosition(row, col, rowScopeChanged || columnScopeChanged, lastScopeRow);
                        
                        if (rowScopeChanged || columnScopeChanged)
                        {
                            activeEval.resetEvaluationContextScope();
                        }

                        Object result = activeEval.evaluate(true);

                        // Numbers and booleans are stored as doubles and any other result as NaN.
                        // The target column is the block start plus the measure's position; for
                        // example block start 5 and position 1 write to column 6.
                        boolean isNumberResult = NativeDataLayerUtility.isNumber(result) || NativeDataLayerUtility.isBool(result);
                        
                        ((DataColumn)dataColumns.get(col + valuePos)).values[row] = isNumberResult ? NativeDataLayerUtility.toDouble(result) : Double.NaN;
                    }
                }
                // Only the first row of a block counts as a column scope change.
                columnScopeChanged = false;
            }
        }

        return true;
    }

    /**
     * Builds one text per column level plus a final entry for the measure name, climbing from the
     * leaf through its parents so entry c holds level c's value. Example: with two column fields
     * and a leaf East under a parent North, the tuple is North, East, then the measure name.
     */
    private ArrayList<String> createNodeTuple(IDataLayerContext context, int colFieldCount, PivotAxisNode node, SummarizationValueField valueField)
    {
        int tupleSize = colFieldCount + 1;
        
        ArrayList<String> tuple = new ArrayList();

        for (int i = 0; i < tupleSize; i++){
            tuple.add("");
        }

        tuple.set(tupleSize - 1, valueField.getIsCalculated() || summarization.getKeepOriginalNameForAggregatedFields() ? valueField.getFieldName() :
                      DashboardModelUtils.getAggregationLabel(valueField.getFieldName(), valueField.getAggregationType()));

        for (int c = colFieldCount - 1; c >= 0 ; c--)
        {
            SummarizationDimensionField colField = summarization.getColumns().get(c);

            // A null node leaves every level as <null>.
            Object value = node == null ? null : node.getValue();

            // Calendar values of date-bucketed fields are formatted for their bucket; Calendar
            // values of other fields get plain date formatting, using the column formatting only
            // if it is a DateFormattingSpec.
            if (colField instanceof SummarizationDateField && value instanceof Calendar)
            {
                FormattingSpec colFormatting = (FormattingSpec)NativeDataLayerUtility.unwrapNull(this.colsFieldFormatting.get(c));
                
                value = context.getFormatting().formatAggregatedDate((Calendar)value, this.colsFieldType[c], this.colsDateAggregation[c], 
                    EngineUtility.getDateAggregationFormattingSpec(context, colFormatting, 
                    				this.colsFieldType[c],
                                    this.colsDateAggregation[c]));
            }
            else if (value instanceof Calendar)
            {
                FormattingSpec colFormatting = (FormattingSpec)NativeDataLayerUtility.unwrapNull(this.colsFieldFormatting.get(c));
                value = context.getFormatting().formatDate((Calendar)value, this.colsFieldType[c],
                    colFormatting instanceof DateFormattingSpec ? (DateFormattingSpec)colFormatting : null, false);
            }
            
            String tupleValue;

            if (value == null)
            {
                tupleValue = "<null>";
            }
            else if (NativeDataLayerUtility.isNumber(value))
            {
                // Numbers use formatDecimal(value, 0, 2), the same as valueToString.
                tupleValue = NativeDataLayerUtility.formatDecimal(NativeDataLayerUtility.toDouble(value), 0, 2);
            }
            else
            {
                tupleValue = value.toString();
            }

            tuple.set(c, tupleValue);
            node = node == null ? null : node.parent; 
        }

        return tuple;
    }
    
    /**
     * Joins tuple entries with the platform line separator. With one measure the measure entry is
     * left out; with more it is kept, or replaced by measureLabel when one is given. Example:
     * tuple North, East, M gives North and East on two lines for one measure, and adds a third
     * line with M or the label for two or more.
     */
    private String getNameFromTuple(ArrayList<String> tuple, int measureFieldCount, String measureLabel)
    {
        StringBuilder builder = new StringBuilder();

        // no need to add last item when single measure tuple length + 1 , but for multiple measures it needs to be added
        int count = measureFieldCount == 1 ? tuple.size() - 1 : tuple.size();

        for (int i =0; i < count; i++)
        {
            if (i > 0)
            {
                builder.append(NativeDataLayerUtility.platformIndependentNewLine());
            }

            if (i == count - 1 && measureFieldCount > 1 && measureLabel != null)
            {
                builder.append(measureLabel);
            }
            else 
            {
                builder.append(tuple.get(i));
            }
        }

        return NativeDataLayerUtility.getStringFromBuilder(builder);
    }

    /**
     * Appends a leaf's path to the dimension lists, filling from the deepest list upward as it
     * climbs parents, so the node must sit exactly as deep as there are lists. Null values are
     * stored wrapped.
     */
    private void addDimensionValuesForNode(ArrayList dimensionColumnLists, PivotAxisNode node)
    {
        int levelCount = dimensionColumnLists.size();

        for (int l = levelCount - 1; l >= 0; l--)
        {
            ObjectArrayBackedList list = (ObjectArrayBackedList)dimensionColumnLists.get(l);

            list.add(node.getValue() == null ? NativeDataLayerUtility.wrapNull(null) : node.getValue());

            node = node.parent;
        }
    }

    /**
     * The localized grand total text goes into the first dimension column and wrapped nulls into
     * the rest.
     */
    private void addDimensionValuesForTotalRow(ArrayList dimensionColumnLists)
    {
        int levelCount = dimensionColumnLists.size();
        String grandTotalLocalized = NativeDataLayerLocalizeUtil.localizeToLanguage("grand_total", userLanguage);
        
        for (int l = 0; l < levelCount; l++)
        {
            ObjectArrayBackedList list = (ObjectArrayBackedList)dimensionColumnLists.get(l);

            list.add(l == 0 ? grandTotalLocalized : NativeDataLayerUtility.wrapNull(null));
        }
    }

    /**
     * Descends from node one level per field, asking addChild for the child that holds this row's
     * value at each level, and returns the leaf. Sort-by values are passed when the level has a
     * sort field, and the final argument tells addChild whether one was given. A null child ends
     * the walk and null is returned; with levelCount 0 the node passed in is returned itself.
     */
    private PivotAxisNode processRow(PivotDataRow row,
        PivotAxisNode node,
        int levelCount, 
        int[] mapping, 
        int[] sortMapping, 
        DashboardDateAggregationType[] dateAggregations,
        int[] dateFiscalYear,
        boolean[] ascending)
    {
        for (int i = 0; i < levelCount; i++)
        {
            int index = mapping[i];

            Object value = getRowValueByType(row, index);
            
            if (value != null && value instanceof Calendar && dateAggregations[i] != null)
            {
                // Dates are truncated to their bucket before grouping. A Calendar value in a
                // non-date field uses the DAY default set in configure (none for a time).
                value = adjustAggregationDate((Calendar)value, dateAggregations[i], dateFiscalYear[i]);
            }

            if (sortMapping != null && sortMapping[i] != -1)
            {
                int sortIndex = sortMapping[i];

                Object sortValue = getRowValueByType(row, sortIndex);

                // The last-level flag is true only on the deepest level.
                node = node.addChild(value, sortValue, 
                        schema.get(index).getType(), 
                        schema.get(sortIndex).getType(), 
                        ascending[i] ? DashboardSortingType.ASC : DashboardSortingType.DESC, 
                        i == levelCount - 1,
                        true);
            }
            else 
            {
                node = node.addChild(value, null, 
                        schema.get(index).getType(), 
                        schema.get(index).getType(), 
                        ascending[i] ? DashboardSortingType.ASC : DashboardSortingType.DESC, 
                        i == levelCount - 1,
                        false);
            }

            if (node == null)
            {
                // end of branch
                //
                break;
            }
        }

        // Identifiers are handed out once per leaf; later rows reaching the same leaf keep its
        // first id.
        if (node != null && node.identifier < 0){
            node.identifier = nextNodeId++;
        }

        return node;
    }

    /**
     * Returns null for a null cell; numbers are boxed through toObject, and every other type,
     * dates included, is read as an object.
     */
    private Object getRowValueByType(PivotDataRow row, int index)
    {
        DashboardDataType type = this.schema.get(index).getType();
        if (row.isNull(index)){
            return null;
        }

        Object value = null;

        switch (type)
        {
            case NUMBER:
                value = NativeDataLayerUtility.toObject(row.getNumeric(index));
                break;

            case DATE:
            case DATE_TIME:
            case TIME:
                // pivot dates are handled with aggregations -> we need them as DateTimes
                value = row.getObject(index);
                break;

            default:
                value = row.getObject(index);
                break;
        }

        return value;
    }

    public PivotAxisNode getRowsRoot()
    {
        return this.rowsRoot;
    }

    public PivotAxisNode getColumnsRoot()
    {
        return this.columnsRoot;
    }

    /**
     * Text form used for database total keys: null becomes <null>, a Calendar its XML date-time
     * string, a number formatDecimal(value, 0, 2) and anything else toString. Keys built from it
     * have to match the keys of the database total maps for lookups to hit.
     */
    public static String valueToString(Object o)
    {
        if (o == null){
            return "<null>";
        }

        if (o instanceof Calendar)
        {
            return NativeDataLayerUtility.serializeXmlDateTime((Calendar) o);
        }
        else if (NativeDataLayerUtility.isNumber(o))
        {
            return NativeDataLayerUtility.formatDecimal(NativeDataLayerUtility.toDouble(o), 0, 2);
        }
        return o.toString();
    }

    /**
     * Rebuilds the table without total columns when hideTotalColumns is set, and without the
     * columns of hidden measures. A value column's measure is (c - row field count) % measure
     * count; with 1 row field and measures A and hidden B, B sits at columns 2, 4, 6 and those are
     * dropped. If nothing is left, the table has 0 rows and no totals row.
     */
    private static InMemoryDataTable removeColumns(SummarizationSpec summarization, InMemoryDataTable table, boolean hideTotalColumns)
    {
        ArrayList newColumns = new ArrayList();

        int columnCount = table.getColumnCount();
        int dimensionColumnCount = summarization.getRows().size();

        ArrayList<SummarizationValueField> values = summarization.getValues();
        int valueCount = values.size();

        for (int c = 0; c < columnCount; c++)
        {
            DataColumn dataColumn = table.getDataColumn(c);

            if (!hideTotalColumns || !dataColumn.getIsTotalColumn())
            {    
                if (c >= dimensionColumnCount)
                {
                    int valuePos = ((c - dimensionColumnCount)) % valueCount;

                    if (values.get(valuePos).getIsHidden())
                    {
                        continue;
                    }
                }
                newColumns.add(dataColumn);
            }
        }

        boolean empty = newColumns.size() == 0;

        return new InMemoryDataTable(newColumns, empty ? 0 : table.getRowCount(), empty ? false : table.getHasTotalsRow(), table.getTruncated());
    }

    /**
     * Builds a path key from the root's child down to node, each value in brackets; the root,
     * having no parent, is left out. Example: East under North gives [North][East], and a null
     * value gives [<null>].
     */
    private static String getKeyForDbTotals(PivotAxisNode node)
    {
        ArrayList reverseValues = new ArrayList();

        while (node.parent != null)
        {
            reverseValues.add(valueToString(node.getValue()));
            node = node.parent;
        }

        int valueCount = reverseValues.size();

        StringBuilder keyBuilder = new StringBuilder();

        for (int c = valueCount - 1; c >= 0; c--)
        {
            keyBuilder.append("[");
            keyBuilder.append((String)reverseValues.get(c));
            keyBuilder.append("]");
        }

        return NativeDataLayerUtility.getStringFromBuilder(keyBuilder);
    }

    /**
     * Returns the database value list for node's path, or null when the key is absent.
     */
    private ArrayList getValueListFromDbTotals(PivotAxisNode node, HashMap totalResult)
    {
        String key = getKeyForDbTotals(node);
        ArrayList list = totalResult.containsKey(key) ? (ArrayList)totalResult.get(key) : null;

        return list;
    }

    /**
     * Fills the total block from database results: each row leaf's path key selects a value list,
     * and each non-calculated measure with grand totals enabled takes the entry at its
     * non-calculated position; anything else is NaN. The iterator is reset for later walks.
     */
    private void loadTotalDataForRows(PivotAxisIterator rowIterator, ArrayList doubleLists, int aggCount, int[] valueMapping, HashMap totalColumn)
    {
        while (rowIterator.moveNext())
        {
            PivotAxisNode node = rowIterator.currentNode();

            String key = getKeyForDbTotals(node);

            ArrayList list = totalColumn.containsKey(key) ? (ArrayList)totalColumn.get(key) : null;

            for (int a = 0; a < aggCount; a++)
            {
                int dbPos = valueMapping[a];

                double totalValue = list != null && dbPos >= 0 && measureGrandTotalEnabled[dbPos] ? NativeDataLayerUtility.toDouble(list.get(dbPos)) : Double.NaN;

                DoubleArrayBackedList doubleList = (DoubleArrayBackedList)doubleLists.get(a);
                doubleList.add(totalValue);
            }
        }
        rowIterator.reset();
    }

    /**
     * Truncates dt to the start of its bucket. For YEAR, QUARTER and SEMESTER with a valid fiscal
     * start month, the date is first shifted so the fiscal periods line up with calendar periods,
     * then truncated, then shifted back. Types not listed below are returned unchanged.
     */
    private static Calendar adjustAggregationDate(Calendar dt, DashboardDateAggregationType type, int fiscalYearStartMonth)
    {
        int monthsToAdd = 0;

        // 1. correct by month (only YEAR, QUARTER, SEMESTER). For other granularity the groups do not depend on FY
        //
        if (FilterUtility.isValidFiscalYearStartMonth(fiscalYearStartMonth))
        {
            switch (type)
            {
                case YEAR:
                    // Example: fiscal start 4 gives +9 months; 2023-03-15 becomes 2023-12-15,
                    // truncates to 2023-01-01 and shifts back to 2022-04-01, so March 2023 falls
                    // in the fiscal year starting April 2022.
                    monthsToAdd = 12 + 1 - fiscalYearStartMonth;
                    break;

                case QUARTER:
                case SEMESTER:
                    // Example: fiscal start 4 gives -3 months; 2023-05-20 becomes 2023-02-20,
                    // truncates to 2023-01-01 and shifts back to 2023-04-01. Start month 1 gives
                    // 0, so no shift happens.
                    monthsToAdd = -(fiscalYearStartMonth - 1);
                    break;
            }

            if (monthsToAdd != 0)
            {
                dt = NativeDateUtility.addToUTCDate(dt, 0, monthsToAdd, 0, 0, 0, 0);
            }
        }

        // 2. truncate
        //
        switch (type)
        {
            case YEAR:
                dt = NativeDateUtility.createUtcDateForMonth(1, 1, NativeDataLayerUtility.getYear(dt),0,0);
                break;

            case QUARTER:
                // Month 5 gives (4 / 3) * 3 + 1 = 4 in integer arithmetic, so April starts that
                // quarter; semesters use 6 the same way and start in month 1 or 7.
                dt = NativeDateUtility.createUtcDateForMonth((NativeDataLayerUtility.getMonth(dt) - 1) / 3 * 3 + 1, 1, NativeDataLayerUtility.getYear(dt),0,0);
                break;

            case SEMESTER:
                dt = NativeDateUtility.createUtcDateForMonth((NativeDataLayerUtility.getMonth(dt) - 1) / 6 * 6 + 1, 1, NativeDataLayerUtility.getYear(dt),0,0);
                break;

            case MONTH:
                dt = NativeDateUtility.createUtcDateForMonth(NativeDataLayerUtility.getMonth(dt), 1, NativeDataLayerUtility.getYear(dt),0,0);
                break;

            case WEEK:
                // Week boundaries are left to DataLayerUtility.truncateToWeek.
                dt = DataLayerUtility.truncateToWeek(dt);
                break;

            case DAY:
                // Drops hour and minute; createUtcDateForMonth is called here with month, day,
                // year, hour and minute.
                dt = NativeDateUtility.createUtcDateForMonth(NativeDataLayerUtility.getMonth(dt), NativeDataLayerUtility.getDay(dt), NativeDataLayerUtility.getYear(dt),0,0);
                break;

            case HOUR:
                dt = NativeDateUtility.createUtcDateForMonth(NativeDataLayerUtility.getMonth(dt), NativeDataLayerUtility.getDay(dt),NativeDataLayerUtility.getYear(dt),NativeDataLayerUtility.getHour(dt),0);
                break;

            case MINUTE:
                dt = NativeDateUtility.createUtcDateForMonth(NativeDataLayerUtility.getMonth(dt), NativeDataLayerUtility.getDay(dt),NativeDataLayerUtility.getYear(dt) , NativeDataLayerUtility.getHour(dt),NativeDataLayerUtility.getMinute(dt));
                break;
        }

        // Restore to original date
        //
        if (monthsToAdd != 0)
        {
            // Undoes the fiscal shift on the truncated date; types without a shift leave
            // monthsToAdd at 0 and skip this.
            dt = NativeDateUtility.addToUTCDate(dt, 0, -monthsToAdd, 0, 0, 0, 0);
        }

        return dt;
    }
}
