package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Gets the semester from the input date value: months 1-6 give 1, months 7-12 give 2.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Semester</b>(nil) -> nil</li>
 * <li><b>Semester</b>(D: day) -> semester of day</li>
 * <li><b>Semester</b>(T: time) -> nil</li>
 * <li><b>Semester</b>(DT: day time) -> semester of day time</li>
 * </ul>
 */
public class ExprFunctionNodeSemester extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		Object result;
		if (this.getParameterCount() < 1) {
			result = null;
		} else {
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			if (value instanceof Calendar) {
				result = NativeExprUtility.getMonth((Calendar)value) <= 6 ? 1 : 2;
			}
			else {
				result = null;
			}
		}
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
