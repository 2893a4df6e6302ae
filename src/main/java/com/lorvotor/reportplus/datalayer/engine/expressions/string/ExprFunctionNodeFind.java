/*
 * Searches for one text inside another on the evaluation stack. It pops an optional 1-based start,
 * then the text to search in, then the text to find. It pushes the 1-based position of the first
 * match, 0 when there is none, or a wrapped null when the arguments are invalid. The type pass
 * always reports a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.string;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeFind extends ExprFunctionNode {
    @Override
    public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
        Object oStartPosition = null; // 1-based
        int paramCount = this.getParameterCount();
        // The start exists only as a third argument, and it sits on top of the stack because it
        // was pushed last.
        if (paramCount >= 3)
            oStartPosition = NativeDataLayerUtility.unwrapNull(stack.pop());
        Object oWithinText = NativeDataLayerUtility.unwrapNull(stack.pop());
        Object oFindText = NativeDataLayerUtility.unwrapNull(stack.pop());

        // The start may be absent or a number, and the searched value may be any non-null value,
        // since valueToString converts it. The text to find must already be a String.
        boolean parametersAreValid = (oStartPosition == null
                ||  NativeDataLayerUtility.isNumber(oStartPosition))
                        && !NativeDataLayerUtility.isNull(oWithinText)
                        && oFindText instanceof String;
        if (parametersAreValid == false) { stack.push(NativeDataLayerUtility.wrapNull(null)); return; }

        // Converts to a 0-based index: a start of 3.7 floors to 3 and becomes index 2. A missing
        // start gives 0, and a start of 1 or less leaves the index at 0 or below, so the whole
        // text is searched.
        int startPosition = oStartPosition == null ? 0 : (int)Math.floor(NativeDataLayerUtility.toDouble(oStartPosition)) - 1;

        String withinText = valueToString(oWithinText);
        String findText = (String)oFindText;

        int withinTextLength = withinText.length();
        // A start past the end reports no match before any substring is taken.
        if (startPosition >= withinTextLength) { stack.push(0); return; }

        String subString = startPosition > 0
                ? NativeDataLayerUtility.stringSubstring(withinText,
                    startPosition)
                : withinText;

        int result = NativeDataLayerUtility.stringIndexOf(subString, findText);
        if (result < 0) { stack.push(0); return; }

        // Adds the skipped offset back so the index refers to the whole text. Finding "c" in
        // "abcabc" from start 4 searches "abc", gets 2, adds 3 to make 5, and pushes 6.
        if (startPosition > 0)
            result = startPosition + result;

        stack.push(result + 1);
    }

    @Override
    public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
        popAllParameters(stack);
        stack.push(DashboardDataType.NUMBER);
    }

}
