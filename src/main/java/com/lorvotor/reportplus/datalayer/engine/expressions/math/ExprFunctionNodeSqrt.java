/*
 * Computes the square root: one argument is popped, and when it passes isNonNegativeNumber,
 * Math.sqrt of it is pushed as a double; otherwise a wrapped null is pushed. The node is typed as
 * a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeSqrt extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		if(this.getParameterCount() == 1)
		{
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());

			// For example, 9 gives 3.0 and 0 gives 0.0, while -4 fails the non-negative check and
			// yields null rather than NaN.
			if(value != null && NativeExprUtility.isNonNegativeNumber(value)) {
				result = Math.sqrt(NativeDataLayerUtility.toDouble(value));
			}
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
