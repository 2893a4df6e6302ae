package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Gets the month short name from the input date/time value and an optional locale.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Monthshortname</b>(nil;nil) -> nil</li>
 * <li><b>Monthshortname</b>(nil;S: locale) -> nil</li>
 * <li><b>Monthshortname</b>(D: day;nil) -> getMonthshortname(day; nil)</li>
 * <li><b>Monthshortname</b>(D: day;S: locale) -> getMonthshortname(day; locale)</li>
 * <li><b>Monthshortname</b>(T: time;nil) -> nil</li>
 * <li><b>Monthshortname</b>(T: time;S: locale) -> nil</li>
 * <li><b>Monthshortname</b>(DT: day time;nil) -> getMonthshortname(day time; nil)</li>
 * <li><b>Monthshortname</b>(DT: day time;S: locale) -> getMonthshortname(day time; locale)</li>
 * </ul>
 */
public class ExprFunctionNodeMonthshortname extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		// Parameter types are discarded; the result type is STRING1 regardless of the inputs.
		stack.push(DashboardDataType.STRING1);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		Object result = null;
		Object date = null;
		Object locale = null;
		int paramCount = this.getParameterCount();
		// The optional locale is the last parameter, so it is on top of the stack and is popped
		// first. A value that is not a string falls back to null.
		if (paramCount >= 2) {
			locale = NativeDataLayerUtility.unwrapNull(stack.pop());
			if (!(locale instanceof String)) {
				locale = null;
			}
		}
		if (paramCount >= 1) {
			date = NativeDataLayerUtility.unwrapNull(stack.pop());
			// Time and non-date values give nil. Both parameters are popped either way, which
			// keeps the stack balanced.
			if (date instanceof Calendar) {
				result = NativeExprUtility.getMonthshortname((Calendar)date, (String)locale);
			}
		}

		// ArrayDeque cannot hold null, so nil is wrapped before pushing.
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
