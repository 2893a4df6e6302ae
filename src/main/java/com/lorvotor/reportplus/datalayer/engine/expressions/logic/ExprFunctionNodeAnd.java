package com.lorvotor.reportplus.datalayer.engine.expressions.logic;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * AND function returns true if all of the parameters evaluate to TRUE.
 * All parameters are evaluated even if the first parameter is false.
 */
public class ExprFunctionNodeAnd extends ExprFunctionNode {
 
	public ExprFunctionNodeAnd() {
	}
 
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque paramValues) {
		// Starts as true, so AND with no parameters yields 1.
		int result = 1;

		// Every parameter is popped even after a false one so the stack stays balanced; toBoolean
		// is skipped once result is 0.
		for (int i = 0; i < this.getParameterCount(); i++) {
			Object condition = paramValues.pop();

			if (result == 1 && !NativeDataLayerUtility.toBoolean(condition)) {
				result = 0;
			}
		}

		paramValues.push(result);
	}
 
}
