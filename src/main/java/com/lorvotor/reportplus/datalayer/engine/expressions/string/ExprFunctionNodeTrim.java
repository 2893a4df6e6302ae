/*
 * Trims the popped argument and pushes the result. Any non-null value is converted with toString
 * first, so numbers are trimmed as text, while a null gives a wrapped null. The type pass reports
 * a string.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeTrim extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        // Unlike Lower and Upper, there is no String check, so every non-null value reaches
        // toString.
        Object o = stack.pop();
        if (NativeDataLayerUtility.isNull(o)) {
            stack.push(NativeDataLayerUtility.wrapNull(null));
        } else {
            stack.push(NativeDataLayerUtility.trim(o.toString()));
        }
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.STRING1);
    }
}
