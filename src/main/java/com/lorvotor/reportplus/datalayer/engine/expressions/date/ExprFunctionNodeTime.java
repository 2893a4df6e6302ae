package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TimeValue;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

/**
 * Builds the time value for the provided hour, minute, second and millisecond.
 * Missing, nil or invalid parts count as 0.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Time</b>() -> time(0; 0; 0; 0)</li>
 * <li><b>Time</b>(hour) -> time(hour; 0; 0; 0)</li>
 * <li><b>Time</b>(hour;minute) -> time(hour; minute; 0; 0)</li>
 * <li><b>Time</b>(hour;minute;second) -> time(hour; minute; second; 0)</li>
 * <li><b>Time</b>(hour;minute;second;millisecond) -> time(hour; minute; second; millisecond)</li>
 * </ul>
 */
public class ExprFunctionNodeTime extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.TIME);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		double hour;
		double minute;
		double second;
		double millisecond;
		int paramCount = this.getParameterCount();
		// Parameters come off the stack in reverse, with millisecond, the last, on top. These
		// blocks must keep this order. Absent parts stay 0.
		if (paramCount >= 4) {
			millisecond = popNonNegativeNumber(stack);
		}
		else {
			millisecond = 0;
		}
		if (paramCount >= 3) {
			second = popNonNegativeNumber(stack);
		}
		else {
			second = 0;
		}
		if (paramCount >= 2) {
			minute = popNonNegativeNumber(stack);
		}
		else {
			minute = 0;
		}
		if (paramCount >= 1) {
			hour = popNonNegativeNumber(stack);
		}
		else {
			hour = 0;
		}

		// The casts truncate fractions, e.g. 1.9 hours gives hour 1. Values are not range-checked
		// here, so 75 minutes reaches TimeValue unchanged.
		stack.push(new TimeValue((int)hour, (int)minute, (int)second, (int)millisecond));
	}

	/**
	 * Pops one time part. Nil, negative and non-numeric values all become 0, e.g. -3 or a string
	 * gives 0.
	 */
	private static double popNonNegativeNumber(ArrayDeque stack) {
		double result;
		Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
		if (value == null) {
			result = 0;
		}
		else if (NativeExprUtility.isNonNegativeNumber(value)) {
			result = NativeDataLayerUtility.toDouble(value);
		}
		else {
			result = 0;
		}
		return result;
	}
}
