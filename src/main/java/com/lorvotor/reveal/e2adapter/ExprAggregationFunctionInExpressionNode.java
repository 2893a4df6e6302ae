/*
 * Marks an aggregate function used inside an expression by prefixing its name with prefix.
 * E2QueryProducerVisitor detects this prefix with isAggFunctionInExpr and strips it with
 * removePrefix before building a subquery. Because the constructor is private, instances are
 * created only through createForAggregationFunction. Such nodes cannot be evaluated directly:
 * evaluate throws, while evaluateResultType pushes NUMBER so that type checking of the surrounding
 * expression can still proceed.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprAggregationFunctionInExpressionNode extends ExprFunctionNode {
    public static String prefix = "AGGREGATION_IN_EXPRESSION_";

    public static ExprAggregationFunctionInExpressionNode createForAggregationFunction(String functionName, int parametersCount) {
        ExprAggregationFunctionInExpressionNode ret = new ExprAggregationFunctionInExpressionNode();
        ret.setFunctionName(prefix + functionName);
        ret.setParameterCount(parametersCount);
        return ret;
    }

    public static boolean isAggFunctionInExpr(String functionName) {
        return functionName.startsWith(prefix);
    }

    public static String removePrefix(String functionName) {
        return CPStringUtility.substring(functionName, prefix.length());
    }

    private ExprAggregationFunctionInExpressionNode() {
    }

    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque resultStack) {
        throw new RuntimeException("not meant to be evaluated");
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque resultTypesStack) {
        resultTypesStack.push(DashboardDataType.NUMBER);
    }
}
