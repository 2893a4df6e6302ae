/*
 * Computes the remainder of two arguments, the number and the divisor, both popped from the stack.
 * It pushes number % divisor as a double, or a wrapped null when the inputs are unusable. The node
 * is always typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeMod extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		if(this.getParameterCount() == 2)
		{
			// The divisor is the second argument and sits on top of the stack, so it is popped
			// before the number.
			Object divisorObject = NativeDataLayerUtility.unwrapNull(stack.pop());
			Object numberObject = NativeDataLayerUtility.unwrapNull(stack.pop());

			// A negative or non-numeric divisor yields null.
			if(NativeExprUtility.isNonNegativeNumber(divisorObject)) {
				double divisor = NativeDataLayerUtility.toDouble(divisorObject);

				if(NativeDataLayerUtility.isNumber(numberObject)) {
					double number = NativeDataLayerUtility.toDouble(numberObject);

					// Zero divisors and NaN numbers give null. Java's % keeps the sign of the
					// number, so 7.5 mod 2 gives 1.5 and -7 mod 3 gives -1.0.
					if(!Double.isNaN(number) && divisor != 0.0) {
						result = number % divisor;
					}
				}
			}
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
