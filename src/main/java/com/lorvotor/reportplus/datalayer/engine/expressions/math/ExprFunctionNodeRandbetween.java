/*
 * Produces a random value between two bounds: the bottom and top arguments are popped, each turned
 * into a wrapped double by popDouble, and passed to getRandomBetween. If isNullDouble reports
 * either bound as null, a wrapped null is pushed instead. The node is always typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.math;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeRandbetween extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		this.popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;
		Number bottom = null;
		Number top = null;

		int paramCount = this.getParameterCount();

		// The top bound is the second argument and sits on top of the stack, so it is popped
		// before the bottom bound; with only one argument, top stays null.
		if(paramCount >= 2) {

			top = popDouble(stack);
		}

		if(paramCount >= 1) {

			bottom = popDouble(stack);
		}

		if(NativeDataLayerUtility.isNullDouble(bottom) || NativeDataLayerUtility.isNullDouble(top))
		{
			result = null;
		} else {
			result = NativeExprUtility.getRandomBetween(
					NativeDataLayerUtility.unwrapDouble(bottom),
					NativeDataLayerUtility.unwrapDouble(top)
			);
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}

	/**
	 * Pops one value and returns it as a wrapped double when it is numeric, or null otherwise; the
	 * value is removed from the stack either way.
	 */
	private static Number popDouble(ArrayDeque stack) {
		Object o = stack.pop();
		if(NativeDataLayerUtility.isNumber(o))
			return NativeDataLayerUtility.wrapDouble(NativeDataLayerUtility.toDouble(o));
		return null;
	}
}
