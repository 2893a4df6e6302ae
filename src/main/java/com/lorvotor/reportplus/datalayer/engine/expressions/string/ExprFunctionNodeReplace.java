/*
 * Replaces text on the evaluation stack. It pops the new text, the old text and the source, in
 * reverse argument order, and requires all three to be Strings. It pushes the replaced text or a
 * wrapped null, and the type pass reports a string.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * REPLACE(Text, OldText, NewText): replaces every occurrence of OldText in Text with NewText.
 */
public class ExprFunctionNodeReplace extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        Object newText = NativeDataLayerUtility.unwrapNull(stack.pop());
        Object oldText = NativeDataLayerUtility.unwrapNull(stack.pop());
        Object text = NativeDataLayerUtility.unwrapNull(stack.pop());

        // A non-string argument such as a number yields null rather than being converted to text.
        if (newText == null || oldText == null || text == null
            || !(newText instanceof String) || !(oldText instanceof String) || !(text instanceof String)) {
            stack.push(NativeDataLayerUtility.wrapNull(null));
            return;
        }

        // String.replace matches literal text, not a pattern, and scans from left to right, so
        // replacing "aa" in "aaa" with "b" gives "ba". An empty old text inserts the new text
        // around every character, so "ab" with "-" gives "-a-b-".
        String result = text.toString().replace(oldText.toString(), newText.toString());
        stack.push(result);
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.STRING1);
    }
}
