/*
 * Computes text length on the evaluation stack. It pops one argument, unwraps the null marker and
 * pushes the character count of a String; any other value gives a wrapped null. The type pass
 * reports a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeLen extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        Object o = NativeDataLayerUtility.unwrapNull(stack.pop());
        // A non-string value such as a number gives null, not the length of its text form.
        if (NativeDataLayerUtility.isNull(o) == false && o instanceof String) {
            stack.push(o.toString().length());
        } else {
            stack.push(NativeDataLayerUtility.wrapNull(null));
        }
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.NUMBER);
    }
}
