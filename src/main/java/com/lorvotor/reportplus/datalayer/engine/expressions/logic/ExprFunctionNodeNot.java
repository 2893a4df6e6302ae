package com.lorvotor.reportplus.datalayer.engine.expressions.logic;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * NOT function returns TRUE for any value if that value does not evaluate to TRUE
 */
public class ExprFunctionNodeNot extends ExprFunctionNode {
 
	public ExprFunctionNodeNot() {
	}
 
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * Runs the NOT function.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque paramValues) {

		Object condition = paramValues.pop();

		// Anything toBoolean does not treat as true gives 1; the result is the integer 1 or 0, not
		// a Boolean.
		if (!NativeDataLayerUtility.toBoolean(condition)) {
			paramValues.push(1);
		}
		else {
			paramValues.push(0);
		}

	}
 
}
