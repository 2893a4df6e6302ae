/*
 * Computes the fiscal semester of a date for a fiscal year that starts in the month given as the
 * second parameter. With two parameters it pops the month and then the date; a bad month or a
 * non-date value yields a wrapped null.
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
 * Gets the semester of the fiscal year that starts in the given month (1-12), as FQUARTER does for
 * quarters.
 */
public class ExprFunctionNodeFsemester extends ExprFunctionNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		// With any other parameter count nothing is popped, and the result is null.
		if (this.getParameterCount() == 2)
		{
			// The month is the last parameter, so it is on top of the stack; a null month converts
			// to 0 and fails the range check.
			int fmonth = NativeDataLayerUtility.toInt(NativeDataLayerUtility.unwrapNull(stack.pop()), 0);
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());

			if (fmonth >= 1 && fmonth <= 12 && value instanceof Calendar)
			{
				result = NativeExprUtility.getFiscalSemester((Calendar)value, fmonth);
			}
		}

		stack.push(result != null ? NativeDataLayerUtility.wrapInt((Integer)result) : NativeDataLayerUtility.wrapNull(null));
	}
}
