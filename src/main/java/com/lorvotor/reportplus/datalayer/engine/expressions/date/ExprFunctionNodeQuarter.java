/*
 * Implements the Quarter expression function on the value stack. evaluateResultType pops the
 * parameter types and always pushes NUMBER. evaluate pops one argument, asks
 * NativeExprUtility.getQuarter for the quarter when the argument is a Calendar, and pushes that
 * number, or a wrapped null for anything else.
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
 * Gets the quarter from the input date value.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Quarter</b>(nil) -> nil</li>
 * <li><b>Quarter</b>(D: day) -> getQuarter(day)</li>
 * <li><b>Quarter</b>(T: time) -> nil</li>
 * <li><b>Quarter</b>(DT: day time) -> getQuarter(day time)</li>
 * </ul>
 */
public class ExprFunctionNodeQuarter extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		Object result;
		// A call with zero parameters pops nothing and yields null.
		if (this.getParameterCount() < 1) {
			result = null;
		} else {
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			// A null or any non-Calendar value skips getQuarter and leaves the result null.
			if (value instanceof Calendar) {
			  result = NativeExprUtility.getQuarter((Calendar)value);
			}
			else {
				result = null;
			}
		}
		// wrapNull is needed because ArrayDeque rejects null elements.
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
