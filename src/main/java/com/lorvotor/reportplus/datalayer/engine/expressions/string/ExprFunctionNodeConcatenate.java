/*
 * Evaluates text concatenation on the postfix evaluation stack. It pops each argument, last one
 * first, and puts its text in front of the text built so far, so the output keeps argument order.
 * The type pass pops the arguments and reports a string result.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeConcatenate extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        // With no arguments nothing is popped, and a wrapped null is pushed rather than an empty
        // string.
        if (this.getParameterCount() <= 0) { stack.push(NativeDataLayerUtility.wrapNull(null)); return; }

        String result = null;
        for (int i = 0; i < this.getParameterCount(); i++) {
            Object s = NativeDataLayerUtility.unwrapNull(stack.pop());
            // Prepending undoes the stack's reverse order: for arguments "a", "b" it pops "b"
            // first and then "a", and "a" + "b" gives "ab".
            result = EngineUtility.objectToString(s) + (result == null ? "" : result);
        }

        stack.push(NativeDataLayerUtility.wrapNull(result));
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.STRING1);
    }
}
