/*
 * Computes the sign: one numeric argument is popped, and 1, -1 or 0 is pushed as an integer. A
 * null or non-numeric argument gives a wrapped null, and the node is typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeSign extends ExprFunctionNode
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

			if(value != null && NativeDataLayerUtility.isNumber(value))
			{
				double number = NativeDataLayerUtility.toDouble(value);

				// For example, 4.2 gives 1, -0.3 gives -1, and both 0.0 and -0.0 give 0, because
				// -0.0 == 0.0 is true in Java.
				result = (number == 0.0) ? 0 : (number > 0.0) ? 1 : -1;
			}
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
