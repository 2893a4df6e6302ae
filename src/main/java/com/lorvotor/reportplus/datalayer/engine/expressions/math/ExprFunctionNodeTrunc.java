/*
 * Truncates a number: one numeric argument is popped, converted to a double and passed to
 * getTrunc, and that result is pushed. Any other input or parameter count pushes a wrapped null.
 * The node is typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeTrunc extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		// Only the one-argument form is handled, so no digits argument is read and any other count
		// skips the pop.
		if(this.getParameterCount() == 1)
		{
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());

			if(value != null && NativeDataLayerUtility.isNumber(value))
			{
				result = NativeExprUtility.getTrunc(NativeDataLayerUtility.toDouble(value));
			}
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
