package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Gets the month name from the input date/time value and an optional locale.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Monthname</b>(nil;nil) -> nil</li>
 * <li><b>Monthname</b>(nil;S: locale) -> nil</li>
 * <li><b>Monthname</b>(D: day;nil) -> getMonthname(day; nil)</li>
 * <li><b>Monthname</b>(D: day;S: locale) -> getMonthname(day; locale)</li>
 * <li><b>Monthname</b>(T: time;nil) -> nil</li>
 * <li><b>Monthname</b>(T: time;S: locale) -> nil</li>
 * <li><b>Monthname</b>(DT: day time;nil) -> getMonthname(day time; nil)</li>
 * <li><b>Monthname</b>(DT: day time;S: locale) -> getMonthname(day time; locale)</li>
 * </ul>
 */
public class ExprFunctionNodeMonthname extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		// Parameter types are discarded; the result type is STRING1 whatever they were.
		stack.push(DashboardDataType.STRING1);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		Object result = null;
		Object date = null;
		Object locale = null;
		int paramCount = this.getParameterCount();
		// The locale was pushed last, so it sits on top and must be popped before the date. Any
		// non-string locale, nil included, becomes null.
		if (paramCount >= 2) {
			locale = NativeDataLayerUtility.unwrapNull(stack.pop());
			if (!(locale instanceof String)) {
				locale = null;
			}
		}
		if (paramCount >= 1) {
			date = NativeDataLayerUtility.unwrapNull(stack.pop());
			// Time and non-date inputs leave the result nil. The locale was already popped, so the
			// stack stays balanced.
			if (date instanceof Calendar) {
				result = NativeExprUtility.getMonthname((Calendar)date, (String)locale);
			}
		}

		// ArrayDeque rejects null elements, so a nil result is wrapped before pushing.
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
