/*
 * Supplies the constant FALSE for expression evaluation: evaluation pushes the value without
 * reading the stack, while type checking reports NUMBER.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.logic;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * FALSE function returns 0, which is the numeric representation of false.
 */
public class ExprFunctionNodeFalse extends ExprFunctionNode {
 
	public ExprFunctionNodeFalse() {
	}
 
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		// Any argument types are popped so that only this call's NUMBER type remains.
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * Runs the FALSE function.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		// Integer 0 is the same false value that AND, OR and NOT push.
		stack.push( 0 );
	}

}
