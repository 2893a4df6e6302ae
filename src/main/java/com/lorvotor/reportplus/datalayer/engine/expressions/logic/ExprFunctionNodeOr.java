package com.lorvotor.reportplus.datalayer.engine.expressions.logic;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * OR function returns true if at least one of the parameters evaluates to TRUE.
 * All parameters are evaluated even if the first parameter is true.
 */
public class ExprFunctionNodeOr extends ExprFunctionNode {
 
	public ExprFunctionNodeOr() {
	}
 
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque paramValues) {
		// Starts as false, so OR with no parameters yields 0.
		int result = 0;

		// Every parameter is popped even after a true one so the stack stays balanced; toBoolean
		// is skipped once result is 1.
		for (int i = 0; i < this.getParameterCount(); i++) {
			Object condition = paramValues.pop();

			if (result == 0 && NativeDataLayerUtility.toBoolean(condition)) {
				result = 1;
			}
		}

		paramValues.push(result);
	}
 
}
