/*
 * Wraps another data loader and fills in calculated-field values for each appended row. It
 * evaluates each parsed expression, writes the result into the shared output row, and then
 * forwards the row to the wrapped loader. The class is also the column data provider for its own
 * evaluators, so expressions read other columns of the same row by name through `getColumnValue`
 * and `getColumnType`. `calculateAggregations` walks the calculated fields, and within each field
 * its aggregation nodes, through chained callbacks. For each node it runs a query against a
 * database dataset and stores the first returned cell as a runtime value in that field's
 * evaluation context. `getSelectClause` instead translates every calculated field into a SQL
 * select clause through a query generator.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerInMemoryTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLoaderUtils;
import com.lorvotor.reportplus.datalayer.DatasetStats;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.IDbDataset;
import com.lorvotor.reportplus.datalayer.IInMemoryDataset;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.engine.BaseSqlQueryGenerator;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprColumnDataProvider;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprDataIterator;
import com.lorvotor.reportplus.datalayer.engine.expressions.aggregation.ExprAggregationFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class CalculatedFieldsDataLoader
    implements IDataLoader, IExprColumnDataProvider
{
    /**
     * Loader that receives each row after the calculated columns have been written into it; most
     * of the `IDataLoader` calls are delegated here.
     */
    private IDataLoader outputLoader;
    /**
     * The one row shared with callers through `prepare` and `getPreparedRow`; calculated values
     * are written into it by position, and expressions read back from it.
     */
    private IDataRow outputRow;
    /**
     * Index i here lines up with index i in `evaluators` and in `mapping`.
     */
    private ArrayList<Field> calcFields;
    private ArrayList<TableSchemaColumn> outputSchema;
    /**
     * `mapping[i]` is the position in `outputSchema` of the column named like calculated field i;
     * if no name matches, the entry keeps Java's default of 0.
     */
    private int[] mapping;
    private int calcFieldCount;
    private ArrayList evaluators;
    /**
     * Column name to schema position, used for lookups by expressions; with duplicate names, the
     * later position overwrites the earlier one.
     */
    private HashMap nameMapping;
    /**
     * Count of appended rows, also reported to expressions as the current row.
     */
    private int rowNumber;

    public CalculatedFieldsDataLoader(IDataLayerContext context, IDataRow row, IDataLoader loader, ArrayList<Field> selectedFields)
    {
        // Builds the output schema from the selected fields, passes only the sorted calculated
        // fields, and supplies an empty global-variables map.
        this(context, row, loader, EngineUtility.tableSchemaColumnList(selectedFields), sortedCalculatedFields(selectedFields), new HashMap());
    }
    
    public static ArrayList<Field> sortedCalculatedFields(ArrayList<Field> fields)
    {
        ArrayList<Field> calcFields = DashboardModelUtils.getCalculatedFields(fields);
        // The error block is empty, so any error reported while sorting is dropped here.
        return CalculatedFieldsTransformation.sortCalculatedFields(
            calcFields, new DataLayerErrorBlock() { @Override public void invoke(ReportPlusError e) {} });
    }
    
    /**
     * Parses each expression once and gives every evaluator its own evaluation context, with this
     * loader as the column provider.
     */
    public CalculatedFieldsDataLoader(IDataLayerContext context, IDataRow row, IDataLoader dbLoader, 
        ArrayList<TableSchemaColumn> outputSchema, ArrayList<Field> sortedFields, HashMap globalVariablesContext)
    {
        this.outputRow = row;
        this.outputLoader = dbLoader;
        this.outputSchema = outputSchema;
        this.calcFields = sortedFields;

        this.evaluators = new ArrayList();
        calcFieldCount = this.calcFields.size();
        mapping = new int[calcFieldCount];
        for (int i = 0; i < calcFieldCount; i++)
        {
            Field field = this.calcFields.get(i);

            ExprParsedExpression parsedExpression = ExpressionParser.parse(field.getExpression());
            ExprEvaluationContext evalContext = new ExprEvaluationContext(this, context);

            // Global variables are set only when a map is given; the convenience constructor
            // always passes an empty one.
            if (globalVariablesContext != null)
                evalContext.setRuntimeValue(ExprEvaluationContext.globalVariablesKey, globalVariablesContext);
            ExprEvaluator evaluator = new ExprEvaluator(evalContext, parsedExpression.getNodes());
            this.evaluators.add(evaluator);

            int pos = 0;
            for (TableSchemaColumn col : outputSchema)
            {
                if (col.getName().equals(field.getFieldName()))
                {
                    mapping[i] = pos;
                    break;
                }
                pos++;
            }
        }

        this.nameMapping = new HashMap();
        int fieldPos = 0;
        for (TableSchemaColumn col : outputSchema)
        {
            nameMapping.put(col.getName(), fieldPos);
            fieldPos++;
        }

        this.rowNumber = 0;
    }

    /**
     * Fields are evaluated in list order, and each result is written into `outputRow` before the
     * next evaluation. A later expression that reads an earlier calculated column by name
     * therefore sees this row's new value.
     */
    @Override
    public boolean appendRow(DataLayerErrorBlock errorHandler)
    {
        for(int i = 0; i < calcFieldCount; i++)
        {
            Field field = calcFields.get(i);
            ExprEvaluator evaluator = (ExprEvaluator)evaluators.get(i);

            Object result = evaluator.evaluate();

            int outputField = mapping[i];
            DataLoaderUtils.setValue(outputRow, outputField, field.getFieldType(), result);
        }
        // The counter rises only after all evaluations, so `getCurrentRow` reports 0 while the
        // first row is being evaluated.
        rowNumber++;

        return outputLoader.appendRow(errorHandler);
    }

    /**
     * Does nothing and does not flush the wrapped loader.
     */
    @Override
    public void flush() { }

    @Override
    public int getRowCount() { return rowNumber; }

    @Override
    public boolean supportsSecondaryLoaders() { return false; }

    @Override
    public IDataLoader createSecondaryLoader() { return null; }

    @Override
    public void mergeSecondaryLoaders(java.util.ArrayList secondaryLoaders) { }

    @Override
    public boolean finished(boolean moreRows, DataLayerErrorBlock errorHandler)
    {
        return outputLoader.finished(moreRows, errorHandler);
    }

    @Override
    public IDataset getDataset() { return outputLoader.getDataset(); }

    @Override
    public DatasetStats getDatasetStats() { return outputLoader.getDatasetStats(); }

    /**
     * Ignores the given schema and returns the row fixed at construction, so upstream code writes
     * source values into the same row that expressions read.
     */
    @Override
    public IDataRow prepare(ArrayList<TableSchemaColumn> schema,
            IDataLayerContext context, DataLayerErrorBlock errorHandler)
    {
        return outputRow;
    }

    @Override
    public Object getColumnValue(String columnName)
    {
        // Unknown names yield null; checking first also avoids unboxing a null `Integer`.
        if (!nameMapping.containsKey(columnName))
            return null;

        int field = (Integer)nameMapping.get(columnName);
        return outputRow.getObjectValue(field);
    }

    @Override
    public DashboardDataType getColumnType(String columnName)
    {
        // As with values, an unknown column gives a null type instead of throwing.
        if (!nameMapping.containsKey(columnName))
            return null;

        int field = (Integer)nameMapping.get(columnName);
        return outputSchema.get(field).getType();
    }

    // IExprColumnDataProvider implementation
    @Override
    public IExprDataIterator getIterator() { return null; }
    @Override
    public int getCurrentRow() { return rowNumber; }

    /**
     * Maps each calculated field's name to its parsed nodes; these are used to replace references
     * to one calculated field inside another.
     */
    private HashMap getCalculatedFieldsNodes()
    {
        HashMap mapping = new HashMap();
        for (int c = 0; c < calcFieldCount; c++)
        {
            Field field = calcFields.get(c);
            ExprEvaluator evaluator = (ExprEvaluator)evaluators.get(c);
            mapping.put(field.getFieldName(), evaluator.getNodes());
        }

        return mapping;
    }
    
    /**
     * Holds the arguments captured by the callbacks, so each asynchronous step can resume with the
     * same context.
     */
    class AggregationState
    {
        public IDbDataset dbDataset;
        public IDataLoader dbLoader;
        public HashMap calcFields;
        public IDataLayerContext context;
        public IDataLayerRequestContext requestContext;
        public TransformDataset transformDataset;
        public int pos;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
    };

    /**
     * Handles calculated field `pos`, then calls itself for `pos` + 1. With 3 fields the calls run
     * 0, 1, 2, and `handler` is invoked once, after the last one.
     */
    public void calculateAggregations(IDataLayerContext context, 
        IDataLayerRequestContext requestContext, 
        final TransformDataset transformDataset, 
        HashMap calcFieldsParam, final int pos, 
        final DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final AggregationState state = new AggregationState();
        state.context = context;
        state.requestContext = requestContext;
        state.transformDataset = transformDataset;
        state.pos = pos;
        state.handler = handler;
        state.errorHandler = errorHandler;
        state.dbDataset = null;

        // An in-memory dataset is first copied into a new loader from the context's dataset. The
        // method then calls itself with the loader's dataset and the same transposed fields, and
        // that call passes through these same checks again.
        if (state.transformDataset.getDataset().isMemoryDataset())
        {
            state.dbLoader = state.context.getDataset().getNewDataLoader(
                false, false, state.requestContext.getUserContext());
            IInMemoryDataset dataset = (IInMemoryDataset)state.transformDataset.getDataset();
            dataset.copyToLoader(state.context, state.requestContext, state.dbLoader, new DataLayerSuccessBlock()
            {
                @Override
                public void invoke()
                {
                    CalculatedFieldsDataLoader.this.calculateAggregations(state.context, state.requestContext,
                        new TransformDataset(state.dbLoader.getDataset(), state.transformDataset.getTransposedFields()),
                        calcFieldsParam, state.pos, state.handler, state.errorHandler);
                }
            }, state.errorHandler);
            return;
        }
        else
        {
            if (!(state.transformDataset.getDataset() instanceof IDbDataset))
            {
                state.errorHandler.invoke(new ReportPlusError("DbDataset expected"));
                return;
            }
            state.dbDataset = (IDbDataset)state.transformDataset.getDataset();
        }

        // The node map is built on the first call and passed on to later calls, so it is computed
        // only once per chain.
        state.calcFields = (calcFieldsParam == null) ? getCalculatedFieldsNodes() : calcFieldsParam;

        final Field field = this.calcFields.get(state.pos);
        final ExprEvaluator evaluator = (ExprEvaluator)evaluators.get(state.pos);
        final ArrayList aggNodes = evaluator.getAggregationNodes();

        DataLayerBlock nextIterationBlock = new DataLayerBlock()
        {
            @Override
            public void invoke()
            {
                int newPos = state.pos + 1;
                if (newPos < calcFieldCount)
                    CalculatedFieldsDataLoader.this.calculateAggregations(
                        state.context, state.requestContext, state.transformDataset, state.calcFields, newPos, state.handler, state.errorHandler);
                else
                    state.handler.invoke();
            }
        };
        // A field without aggregation nodes skips straight to the next field.
        if (aggNodes != null && aggNodes.size() > 0)
        {
            evaluateAggregationNodes(state.context, state.requestContext, state.dbDataset, state.calcFields, aggNodes, 0, evaluator, nextIterationBlock, state.errorHandler);
        }
        else
        {
            nextIterationBlock.invoke();
        }
    }

    /**
     * Handles aggregation node `pos`: it builds a dataset query, generates SQL for the database
     * dataset and runs it. The result is stored under the node's variable name, and then the next
     * node is processed, or `completionBlock` runs after the last node.
     */
    private static void evaluateAggregationNodes(
        final IDataLayerContext context, IDataLayerRequestContext requestContext, 
        final IDbDataset dbDataset, HashMap calcFields, 
        final ArrayList aggNodes, final int pos, final ExprEvaluator evaluator, 
        final DataLayerBlock completionBlock, DataLayerErrorBlock errorHandler)
    {
        final ExprAggregationFunctionNode aggNode = (ExprAggregationFunctionNode)aggNodes.get(pos);
        DatasetQuery datasetQuery = aggNode.getDatasetQuery(evaluator.getEvaluationContext(), calcFields, errorHandler);
        // When no query is produced, the chain stops here and `completionBlock` is not called.
        if (datasetQuery == null)
        {
            return;
        }

        IQuery query = dbDataset.getQueryGenerator().generateQuery(context, datasetQuery, errorHandler);
        if (query == null)
            return;

        dbDataset.runTabularDataQuery(context, requestContext, query, 0, new DataLayerInMemoryTableSuccessBlock()
        {
            @Override
            public void invoke(InMemoryDataTable table)
            {
                Object value;

                // An empty result, with no columns or no rows, stores null.
                if (table.getColumnCount() == 0 || table.getRowCount() == 0)
                {
                    value = null;
                }
                else
                {
                    DataColumn column = (DataColumn)table.getDataColumns().get(0);
                    // Only the first cell of the first column is used. If the column has no
                    // numeric values, its first label is taken; otherwise the first number is
                    // wrapped as an object.
                    value = (column.values == null) ? column.labels[0] : NativeDataLayerUtility.wrapDouble(column.values[0]);
                }

                evaluator.getEvaluationContext().setRuntimeValue(aggNode.getVariableName(), value);

                int newPos = pos + 1;
                if (newPos < aggNodes.size())
                    CalculatedFieldsDataLoader.evaluateAggregationNodes(context, requestContext, dbDataset, calcFields, aggNodes, newPos, evaluator, completionBlock, errorHandler);
                else
                    completionBlock.invoke();
            }
        }, errorHandler);
    }

    /** Returns null on error, or the list of select clauses, one per calculated field. */
    public ArrayList<String> getSelectClause(IDataLayerContext context, 
        BaseSqlQueryGenerator queryGenerator, DataLayerErrorBlock errorHandler)
    {
        ArrayList<String> result = new ArrayList<>();
        HashMap calcFieldNodes = getCalculatedFieldsNodes();
        for(int c = 0; c < calcFieldCount; c++)
        {
            ExprEvaluator evaluator = (ExprEvaluator)evaluators.get(c);
            ArrayList nodes = evaluator.getNodes();
            ArrayList dsNodes = ExprAggregationFunctionNode.getDatasetQueryNodes(
                evaluator.getEvaluationContext(),
                ExprAggregationFunctionNode.replaceCalculatedFieldReferences(nodes, calcFieldNodes),
                errorHandler);

            if (dsNodes == null)
                return null;

            String selectClause = queryGenerator.getSelectClause(context, dsNodes, errorHandler);
            if (selectClause == null)
                return null;
            result.add(selectClause);
        }

        return result;
    }

    /**
     * Returns the same row as `prepare`.
     */
    @Override
    public IDataRow getPreparedRow()
    {
        return this.outputRow;
    }
}
