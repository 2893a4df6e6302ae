/*
 * Implements the Weekday expression function on the value stack. evaluateResultType pops the
 * parameter types and pushes NUMBER. evaluate pops one argument, computes the weekday with
 * NativeExprUtility.getWeekday when that argument is a Calendar, and pushes the result, or a
 * wrapped null for other input.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Gets the weekday from the input date/time value.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Weekday</b>(nil) -> nil</li>
 * <li><b>Weekday</b>(D: day) -> getWeekday(day)</li>
 * <li><b>Weekday</b>(T: time) -> nil</li>
 * <li><b>Weekday</b>(DT: day time) -> getWeekday(day time)</li>
 * </ul>
 */
public class ExprFunctionNodeWeekday extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		Object result;
		// Zero parameters means nothing to pop, so the result is null.
		if (this.getParameterCount() < 1) {
			result = null;
		} else {
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			// A null, or any value that is not a Calendar, bypasses getWeekday and leaves the
			// result null.
			if (value instanceof Calendar) {
				result = NativeExprUtility.getWeekday((Calendar)value);
			}
			else {
				result = null;
			}
		}
		// ArrayDeque throws on null, so the result goes through wrapNull first.
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
