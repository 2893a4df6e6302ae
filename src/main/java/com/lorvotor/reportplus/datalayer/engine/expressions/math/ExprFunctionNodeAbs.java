/*
 * Computes the absolute value: one numeric argument is popped from the stack and its absolute
 * value is pushed as a double, typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeAbs extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		// Parameter types from the type pass are discarded; the result is always typed as a
		// number.
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		// Only the single-argument form is computed; any other parameter count pushes a wrapped
		// null without popping.
		if(this.getParameterCount() == 1)
		{
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());

			if(value != null && NativeDataLayerUtility.isNumber(value)) {

				// For example, -3 becomes 3.0; a null or non-numeric argument leaves result null.
				result = Math.abs(NativeDataLayerUtility.toDouble(value));
			}
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
