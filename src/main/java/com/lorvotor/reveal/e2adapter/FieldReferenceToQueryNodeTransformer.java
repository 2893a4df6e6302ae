package com.lorvotor.reveal.e2adapter;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataBlendingModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprParsedExpression;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.expressions.aggregation.ExprAggregationFunctionNode;
import com.lorvotor.reveal.core.query.DefineNode;
import com.lorvotor.reveal.core.query.DefineReferenceNode;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FieldReferenceNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts field references to core query nodes (e.g. from a calculated field expression).
 * Each calculated field gets compiled once to a DefineNode which is then referenced using
 * DefineReferenceNode. Calculated fields may reference other calculated fields, which are
 * resolved the same way.
 */
public class FieldReferenceToQueryNodeTransformer
{
    /** The datalayer context. */
    private IDataLayerContext dataLayerContext;

    /** Contains the define nodes generated for all calculated fields. */
    private HashMap queryNodeForCalculatedField;

    /** All fields - calculated and ordinary. */
    private ArrayList<Field> allFields;

    /** True if the transformer is used for a tabular query planner, false for E2. In the TQP, nested aggregation nodes are not replaced. */
    private boolean forTabularQueryPlanner;

    /**
     * The define-node cache starts empty and lasts as long as this instance, so each calculated
     * field is compiled at most once per transformer.
     */
    public FieldReferenceToQueryNodeTransformer(IDataLayerContext dataLayerContext, ArrayList<Field> allFields, boolean forTabularQueryPlanner)
    {
        this.dataLayerContext = dataLayerContext;
        this.allFields = allFields;
        this.forTabularQueryPlanner = forTabularQueryPlanner;
        this.queryNodeForCalculatedField = new HashMap();
    }

    public ExpressionNode referenceField(Field field)
    {
        if (field.getIsCalculated())
        {
            // In the case of calculated fields, we need to compile the formula they contain to a query node.
            return referenceCalculatedField(field);
        }
        else
        {
            // With a table alias, the alias goes into the node on its own and only the attribute
            // part of the stored field name is kept. Without an alias, the name is used unchanged.
            String fieldName = field.getTableAlias() == null ? field.getFieldName() : DataBlendingModelUtils.attributeFromFieldName(field.getFieldName());
            return new FieldReferenceNode(fieldName, field.getTableAlias());
        }
    }

    private DefineReferenceNode referenceCalculatedField(Field field)
    {
        // To be optimal, we'd like to avoid including the same expression twice if the calculated field is used more than once in the query.
        // We accomplish this by storing the computed nodes for each calculated field into a map and not regenerating the nodes for subsequent
        // occurrences of that calculated field.
        DefineNode def = (DefineNode)this.queryNodeForCalculatedField.get(field.getFieldName());
        // The cache is keyed by field name, so a later field with the same name gets the first
        // compiled define. The entry is written only after compilation finishes, so a calculated
        // field must not reach itself through its own expression, directly or through others, or
        // this recurses without end.
        if (def == null)
        {
            // Names inside the expression resolve through referenceField(String), so nested
            // calculated fields reuse this same cache.
            ExpressionNode lastNode = FieldReferenceToQueryNodeTransformer.transformExpression(field.getExpression(), allFields, forTabularQueryPlanner, dataLayerContext, new Func__2<String, ExpressionNode>(this, "Lorvotor.Reveal.E2Adapter.FieldReferenceToQueryNodeTransformer.ReferenceField") {
                        public ExpressionNode invoke(String arg1) {
                            return FieldReferenceToQueryNodeTransformer.this.referenceField(arg1);
                        }
                        });

            def = new DefineNode(field.getFieldName(), lastNode);
            this.queryNodeForCalculatedField.put(field.getFieldName(), def);
        }
        // Every call builds a new reference node, but repeated uses of one field all point to the
        // same DefineNode.
        return new DefineReferenceNode(def);
    }

    /** Transforms calculated field expression to ExpressionNode. */
    public static ExpressionNode transformExpression(String expression, ArrayList<Field> allFields, boolean forTabularQueryPlanner, IDataLayerContext dataLayerContext, Func__2<String, ExpressionNode> fieldReferenceResolver)
    {
        // Errors from the aggregation rewrite and the visitor are thrown as RuntimeException. They
        // are not passed to a callback.
        final ExprParsedExpression parsedExpression = ExpressionParser.parse(expression);
        final ExprEvaluationContext evalContext = new ExprEvaluationContext(null, dataLayerContext);
        final ExprEvaluator evaluator = new ExprEvaluator(evalContext, parsedExpression.getNodes());

        // Unless used for the TQP, each ExprAggregationFunctionNode is replaced by its parameter expression nodes
        // followed by an ExprAggregationFunctionInExpressionNode for the same aggregation function.
        ArrayList nodes = evaluator.getNodes();
        if (!forTabularQueryPlanner)
        {
            for (int i = 0; i < nodes.size(); i++)
            {
                Object n = nodes.get(i);
                if (n instanceof ExprAggregationFunctionNode)
                {
                    ExprAggregationFunctionNode aggNode = (ExprAggregationFunctionNode)n;
                    ExprAggregationFunctionInExpressionNode newNode = ExprAggregationFunctionInExpressionNode.createForAggregationFunction(aggNode.getFunctionName(), aggNode.getParameterCount());
                    ArrayList paramExpressions = aggNode.getParameterExpressions();
                    int paramNodeCount = 0;
                    for (int j = 0; j < paramExpressions.size(); j++)
                    {
                        ArrayList nodeList = (ArrayList)paramExpressions.get(j);
                        for (int k = 0; k < nodeList.size(); k++)
                        {
                            // Parameter nodes are inserted in order just before the aggregation
                            // node, which moves right. For example, at i = 1 with parameter lists
                            // [x, y] and [z], they land at 1..3 and the aggregation node ends up
                            // at 4.
                            nodes.add(i + paramNodeCount, nodeList.get(k));
                            paramNodeCount++;
                        }
                    }

                    // The original aggregation node is overwritten in place, not removed, so the
                    // list grows by exactly paramNodeCount.
                    nodes.set(i + paramNodeCount, newNode);
                    // skip the inserted nodes; the loop increment moves past the new node
                    i += paramNodeCount;
                }
            }
        }

        ArrayList dsNodes = ExprAggregationFunctionNode.getDatasetQueryNodes(evaluator.getEvaluationContext(), nodes, new DataLayerErrorBlock() 
            {
                public void invoke(ReportPlusError e)
                {
                    throw new RuntimeException("Failed to create a query\n" + e);
                }
            });

        final E2QueryProducerVisitor visitor = new E2QueryProducerVisitor(dataLayerContext, fieldReferenceResolver, new Func__2<String, DashboardDataType>() {
                    public DashboardDataType invoke(String fieldName) {
                        // Type lookups cover only allFields. A name outside it stops the whole
                        // transformation with a RuntimeException.
                        Field fieldFound = DashboardModelUtils.getField(allFields, fieldName);
                        if (fieldFound == null)
                            throw new RuntimeException("Field not found: " + fieldName);

                        return fieldFound.getFieldType();
                    }
                });

        visitor.visitNodeList(dsNodes, new DataLayerErrorBlock()
            {
                public void invoke(ReportPlusError e)
                {
                    throw new RuntimeException("Failed to create a query\n" + e);
                }
            });
        return visitor.getLastNode();
    }

    /**
     * This resolves field names found inside calculated-field expressions against this
     * transformer's field list.
     */
    private ExpressionNode referenceField(String fieldName)
    {
        return referenceField(DashboardModelUtils.getField(this.allFields, fieldName));
    }

    public DefineNode getQueryNodeForCalculatedField(String fieldName)
    {
        // Returns null for a field that has not yet been compiled through this instance.
        return (DefineNode)this.queryNodeForCalculatedField.get(fieldName);
    }
}
