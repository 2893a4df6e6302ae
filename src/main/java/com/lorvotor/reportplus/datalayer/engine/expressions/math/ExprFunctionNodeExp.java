/*
 * Computes the exponential: one numeric argument is popped, and e raised to it is pushed as a
 * double, typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeExp extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		// Any parameter count other than one pushes a wrapped null without popping.
		if(this.getParameterCount() == 1)
		{
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());

			if(value != null && NativeDataLayerUtility.isNumber(value)) {
				// For example, 0 gives 1.0, and a large input such as 1000 overflows to Infinity;
				// a null or non-numeric argument leaves result null.
				result = Math.exp(NativeDataLayerUtility.toDouble(value));
			}
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
