/*
 * Computes the base-10 logarithm: a single argument is popped, and when it is a positive number it
 * is passed to getLog with base 10; otherwise a wrapped null is pushed. The node is always typed
 * as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeLog10 extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		// Any parameter count other than one skips the pop and pushes a wrapped null.
		if(this.getParameterCount() == 1)
		{
			Object numberObject = NativeDataLayerUtility.unwrapNull(stack.pop());

			if(NativeExprUtility.isNonNegativeNumber(numberObject))
			{
				double number = NativeDataLayerUtility.toDouble(numberObject);

				// isNonNegativeNumber still admits 0, so zero is excluded here and yields null.
				if(number > 0.0) {
					result = NativeExprUtility.getLog(number,10.0);
				}
			}
		}


		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
