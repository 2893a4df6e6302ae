/*
 * Implements the Second expression function. This is the one reader here that accepts a TimeValue
 * as well as a Calendar. evaluateResultType pops the parameter types and pushes NUMBER. evaluate
 * pops one argument, takes the seconds from it by its type, and pushes the result wrapped with
 * wrapNull.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TimeValue;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Gets the second from the input time or date/time value.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Second</b>(nil) -> nil</li>
 * <li><b>Second</b>(T: time) -> time.second</li>
 * <li><b>Second</b>(DT: day time) -> getSecond(day time)</li>
 * </ul>
 */
public class ExprFunctionNodeSecond extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		Object result;
		// With no parameters the stack is left untouched and the result is null.
		if (this.getParameterCount() < 1) {
			result = null;
		} else {
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			// A TimeValue gives its second field directly. A Calendar goes through
			// NativeExprUtility.getSecond. Anything else, null included, gives null.
			if (value instanceof TimeValue) {
				result = ((TimeValue)value).second;
			}
			else if (value instanceof Calendar) {
				result = NativeExprUtility.getSecond((Calendar)value);
			}
			else {
				result = null;
			}
		}

		// The result is wrapped because ArrayDeque cannot hold a plain null.
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
