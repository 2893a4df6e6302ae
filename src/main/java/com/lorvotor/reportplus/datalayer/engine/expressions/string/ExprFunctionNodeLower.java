/*
 * Lowercases a string argument popped from the evaluation stack with StringHelper's invariant
 * conversion. It pushes a wrapped null for null or non-string input, and the type pass reports a
 * string.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeLower extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        // The value is not passed through unwrapNull here, so the isNull check and the String test
        // alone decide which branch runs.
        Object o = stack.pop();
        if (NativeDataLayerUtility.isNull(o) == false && o instanceof String) {
            stack.push(StringHelper.toLowerCaseInvariant((String)o));
        } else {
            stack.push(NativeDataLayerUtility.wrapNull(null));
        }
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.STRING1);
    }
}
