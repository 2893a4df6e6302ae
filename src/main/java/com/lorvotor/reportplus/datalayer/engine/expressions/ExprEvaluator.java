/*
 * Runs a parsed expression, held as a postfix list of nodes, over a fresh stack per call:
 * evaluateResultType yields the expression's DashboardDataType and evaluate yields its value.
 * After a value pass, the result is stored as the "_self" runtime value, and every Previous
 * function node collected at construction evaluates its first parameter. The static methods build
 * on this: they parse text, check referenced columns and functions against supplied fields,
 * evaluate types over a column-type map, and rewrite column references through a visitor.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.GlobalVariable;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RPObjectResult;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.expressions.aggregation.ExprAggregationFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.lookupandreference.ExprFunctionNodePrevious;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

public class ExprEvaluator {

    /**
     * Kept for the evaluator's lifetime, so runtime values written into it, such as "_self",
     * remain visible to later calls.
     */
    private ExprEvaluationContext evaluationContext;
    /**
     * Held by reference and returned as is by getNodes.
     */
    private ArrayList nodes;
    /**
     * Built once in the constructor, so later edits to the node list are not picked up here.
     */
    private ArrayList previousFunctionNodes;

    public ExprEvaluator(ExprEvaluationContext evalContext, ArrayList nodes) {
        evaluationContext = evalContext;

        this.nodes = nodes;

        calcPreviousNodes();
    }

    public Object evaluateResultType() {
        ArrayDeque stack = new ArrayDeque();

        int nodesCount = nodes.size();

        // Each node pops its operand types and pushes its own, so after the last node the top
        // entry is the whole expression's type.
        for (int i = 0; i < nodesCount; i++) {
            ExprNode currNode = (ExprNode) nodes.get(i);

            currNode.evaluateResultType(this.evaluationContext, stack);

        }

        // A wrapped null on top comes back as a plain null; any entries below the top are ignored.
        return NativeDataLayerUtility.isNull(stack.peek()) ? null : stack.pop();
    }

    public Object evaluate() {
        return evaluate(true);
    }

    /**
     * Passing false returns the value without touching "_self" or the Previous nodes.
     */
    public Object evaluate(boolean evaluatePreviousFunctions) {
        ArrayDeque stack = new ArrayDeque();

        int nodesCount = nodes.size();

        for (int i = 0; i < nodesCount; i++) {
            ExprNode currNode = (ExprNode) nodes.get(i);

            currNode.evaluate(this.evaluationContext, stack);
        }

        Object result = NativeDataLayerUtility.isNull(stack.peek()) ? null : stack.pop();

        if (evaluatePreviousFunctions) {
            evaluatePreviousNodes(result);
        }

        return result;
    }

    public void resetEvaluationContextScope() {
        evaluationContext.resetScope();
    }

    public ArrayList getNodes() {
        return nodes;
    }

    public ArrayList getAggregationNodes() {
        ArrayList result = new ArrayList();

        int nodesCount = nodes.size();

        for (int i = 0; i < nodesCount; i++) {
            ExprNode currNode = (ExprNode) nodes.get(i);

            // Only the top-level list is scanned, not parameter lists nested inside function
            // nodes.
            if (currNode instanceof ExprAggregationFunctionNode)
                result.add(currNode);
        }

        // No matches gives null rather than an empty list.
        return result.size() == 0 ? null : result;
    }

    public ExprEvaluationContext getEvaluationContext() {
        return evaluationContext;
    }

    private void calcPreviousNodes() {
        previousFunctionNodes = new ArrayList();
        calcPreviousNodes(nodes);
    }

    /**
     * Descends only into the parameter expressions of Previous nodes, each a node list of its own;
     * an outer Previous node is added before those nested in its parameters.
     */
    private void calcPreviousNodes(ArrayList checkNodes) {
        int nodesCount = checkNodes.size();

        for (int i = 0; i < nodesCount; i++) {
            ExprNode currNode = (ExprNode) checkNodes.get(i);

            if (currNode instanceof ExprFunctionNodePrevious) {
                previousFunctionNodes.add(currNode);

                ArrayList parameterExprs = ((ExprFunctionNodePrevious) currNode).getParameterExpressions();

                int parameterExprsCount = parameterExprs.size();

                for (int j = 0; j < parameterExprsCount; j++) {
                    calcPreviousNodes((ArrayList) parameterExprs.get(j));
                }
            }
        }
    }

    private void evaluatePreviousNodes(Object applyValue) {
        // The result is stored first so each Previous node can see it while evaluating its first
        // parameter.
        evaluationContext.setRuntimeValue("_self", applyValue);

        int nodesCount = previousFunctionNodes.size();

        for (int i = 0; i < nodesCount; i++) {
            ExprFunctionNodePrevious currNode = (ExprFunctionNodePrevious) previousFunctionNodes.get(i);

            currNode.evaluateFirstParameter(evaluationContext);
        }
    }

    public static DashboardDataType getResultType(String expression, HashMap columnsTypes, HashMap globalVariablesContext) {
        RPObjectResult result = evaluateExpressionResultType_Internal(expression, columnsTypes, globalVariablesContext);

        // Any parse or lookup error falls back to STRING1 instead of being reported.
        if (result.getError() != null)
            return DashboardDataType.STRING1;
        else
            return (DashboardDataType) result.getResult();
    }

    public static DashboardDataType getResultType(String expression, HashMap columnsTypes) {
        return getResultType(expression, columnsTypes, null);
    }

    /**
     * Types are evaluated over a data provider built from the column-type map, not over real data.
     * A parse error is returned as is, and a null type, such as one from a null operand, becomes
     * STRING1.
     */
    private static RPObjectResult evaluateExpressionResultType_Internal(String expression, HashMap columnsTypes, HashMap globalVariablesContext) {
        ExprParsedExpression parsedExpr = ExpressionParser.parse(expression);

        if (parsedExpr.getError() != null)
            return new RPObjectResult(parsedExpr.getError());

        ExprTypeEvaluationDataProvider exprDataProvider = new ExprTypeEvaluationDataProvider(columnsTypes);

        ExprEvaluationContext exprEvalContext = new ExprEvaluationContext(exprDataProvider);

        // Global variables are only made available when a map is supplied.
        if (globalVariablesContext != null) {
            exprEvalContext.setRuntimeValue(ExprEvaluationContext.globalVariablesKey, globalVariablesContext);
        }

        ExprEvaluator exprEval = new ExprEvaluator(exprEvalContext, parsedExpr.getNodes());
        Object result = exprEval.evaluateResultType();

        if (result == null)
            return new RPObjectResult(DashboardDataType.STRING1);
        else
            return new RPObjectResult((DashboardDataType) result);
    }

    /**
     * Both maps are keyed by name, so a repeated name keeps its last entry. globalVariables and
     * availableFields are read without null checks, while availableFunctions may be null.
     */
    public static RPObjectResult evaluateExpressionResultType(String expression, ArrayList availableFields, ArrayList globalVariables, ArrayList<String> availableFunctions) {
        HashMap globalVariablesContext = new HashMap();

        for (int i = 0; i < globalVariables.size(); i++) {
            GlobalVariable currGlobalVariable = (GlobalVariable) globalVariables.get(i);

            globalVariablesContext.put(currGlobalVariable.getName(), currGlobalVariable.getValue());
        }

        HashMap columnsTypes = new HashMap();

        for (int i = 0; i < availableFields.size(); i++) {
            Field field = (Field) availableFields.get(i);

            columnsTypes.put(field.getFieldName(), field.getFieldType());

        }

        ArrayList<String> referencedColumns = new ArrayList<String>();

        ArrayList<String> referencedFunctions = new ArrayList<String>();

        // parse errors are ignored here
        DataLayerErrorBlock error = new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
            }
        };

        ExpressionParser.addReferencedColumnsAndFunctions(expression, referencedColumns, referencedFunctions, error);

        // The first referenced column with no exact key in the field map ends the check with an
        // error; columns are checked before functions.
        if (referencedColumns.size() > 0) {
            for (int i = 0; i < referencedColumns.size(); i++) {
                String currReferencedColumn = referencedColumns.get(i);

                if (!columnsTypes.containsKey(currReferencedColumn)) {
                    ReportPlusError newError = new ReportPlusError("Referenced column [" + currReferencedColumn + "] not found.");
                    return new RPObjectResult(newError);
                }
            }
        }

        // A null or empty availableFunctions list turns this check off; names are uppercased
        // before lookup, e.g. "sum" is sought as "SUM".
        if (referencedFunctions.size() > 0 && availableFunctions != null && availableFunctions.size() > 0) {
            for (int i = 0; i < referencedFunctions.size(); i++) {
                String currReferencedFunction = referencedFunctions.get(i);

                if (!EngineUtility.stringListContains(availableFunctions, StringHelper.toUpperCaseInvariant(currReferencedFunction))) {
                    ReportPlusError newError = new ReportPlusError("Function not available: " + currReferencedFunction);
                    return new RPObjectResult(newError);
                }
            }
        }

        return evaluateExpressionResultType_Internal(expression, columnsTypes, globalVariablesContext);
    }

    /**
     * labelToName picks the direction of the mapping built by buildFieldLabel2NameMapping; the
     * rewrite itself is done by replaceReferences.
     */
    public static String replaceFieldLabels(String expression, ArrayList fields, boolean labelToName) {
        HashMap labelsToNamesHashMap = DashboardModelUtils.buildFieldLabel2NameMapping(fields, labelToName);
        return replaceReferences(expression, labelsToNamesHashMap);
    }

    public static String replaceReferences(String expression, HashMap hashMap) {
        // An empty map leaves the text as it is without parsing it.
        if (hashMap.size() == 0)
            return expression;

        ColumnReferenceReplacerVisitorDelegate exprVisitor = new ColumnReferenceReplacerVisitorDelegate(expression, hashMap);
        boolean result = ExprNativeParser.visitParsedExpression(expression, exprVisitor);
        // If the visit fails, the original text is returned rather than a partial rewrite.
        if (!result)
            return expression;

        return exprVisitor.finish();
    }

    /// <summary>
    /// Replace reference. 
    /// </summary>
    /// <param name="expression">The expression.</param>
    /// <param name="oldReference">old reference</param>
    /// <param name="newReference">new reference</param>
    /// <returns>new expression with replaced references</returns>
    public static String replaceReference(String expression, String oldReference, String newReference) {
        // A single-entry map lets the general rewrite handle one reference.
        HashMap hashMap = new HashMap();
        hashMap.put(oldReference, newReference);

        return replaceReferences(expression, hashMap);
    }
}
