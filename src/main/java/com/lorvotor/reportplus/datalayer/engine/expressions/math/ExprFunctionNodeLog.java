/*
 * Computes a logarithm with an optional base: the number and base are popped from the stack,
 * checked, and passed to getLog. Base 10 is used when no usable base is given. Invalid input
 * pushes a wrapped null, and the node is always typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeLog extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;
		double logBase = 10.0;

		int paramCount = this.getParameterCount();

		// The base is popped first, so it must be the topmost value, above the number.
		if(paramCount >= 2) {
			Object logBaseObject = NativeDataLayerUtility.unwrapNull(stack.pop());

			// A negative or non-numeric base is ignored and the default of 10 stays, so log(100,
			// -2) is computed in base 10.
			if(NativeExprUtility.isNonNegativeNumber(logBaseObject)) {
				logBase = NativeDataLayerUtility.toDouble(logBaseObject);
			}
		}

		if(paramCount >= 1)
		{
			Object numberObject = NativeDataLayerUtility.unwrapNull(stack.pop());

			if(NativeExprUtility.isNonNegativeNumber(numberObject))
			{
				double number = NativeDataLayerUtility.toDouble(numberObject);

				// The number must be strictly positive and the base above 1. So log(8, 1) and
				// log(8, 0.5) give null, while log(8, 2) passes 8 and 2 to getLog.
				if(number > 0.0 && logBase > 1.0) {

					result = NativeExprUtility.getLog(number,logBase);
				}
			}
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
