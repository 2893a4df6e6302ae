/*
 * Extracts part of a text on the evaluation stack. It pops the length, the 1-based start and the
 * text, in reverse argument order. It pushes the piece, an empty string when the start is past the
 * end, or a wrapped null when the arguments are not a string and two numbers or when the start is
 * below 1. The type pass reports a string.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeMid extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        Object oLength = NativeDataLayerUtility.unwrapNull(stack.pop());
        Object oStartPosition = NativeDataLayerUtility.unwrapNull(stack.pop());
        Object oText = NativeDataLayerUtility.unwrapNull(stack.pop());

        boolean parametersAreValid = NativeDataLayerUtility.isNumber(oLength)
                &&  NativeDataLayerUtility.isNumber(oStartPosition)
                &&  oText instanceof String;
        if (parametersAreValid == false) {
            stack.push(NativeDataLayerUtility.wrapNull(null));
            return;
        }

        int length = (int)Math.floor(NativeDataLayerUtility.toDouble(oLength));
        // Flooring happens before the shift to 0-based, so a start of 2.9 becomes index 1.
        int startPosition = (int)Math.floor(NativeDataLayerUtility.toDouble(oStartPosition)) - 1; // 0-based
        String text = (String)oText;

        int textLength = text.length();
        // A start of 0 or below gives null, unlike Find, which searches the whole text in that
        // case.
        if (startPosition < 0) { stack.push(NativeDataLayerUtility.wrapNull(null)); return; }
        if (startPosition >= textLength) { stack.push(""); return; }

        // A length that is zero, negative or longer than the rest returns everything from the
        // start. For "hello" with start 2, a length of 10 gives "ello", while a length of 3 passes
        // because 1 + 3 = 4 is at most 5.
        if (length > 0 && startPosition + length <= textLength)
            stack.push(NativeDataLayerUtility.stringSubstring(text, startPosition, length));
        else
            stack.push(NativeDataLayerUtility.stringSubstring(text, startPosition));
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.STRING1);
    }
}
