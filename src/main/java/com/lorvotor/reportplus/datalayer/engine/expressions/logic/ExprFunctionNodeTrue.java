/*
 * Supplies the constant TRUE for expression evaluation: evaluation pushes the value without
 * reading the stack, while type checking reports NUMBER.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.logic;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * TRUE function returns 1, which is the numeric representation of true.
 */
public class ExprFunctionNodeTrue extends ExprFunctionNode {
 
	public ExprFunctionNodeTrue() {
	}
 
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		// Any argument types are popped so that only this call's NUMBER type remains.
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * Runs the TRUE function.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		// Integer 1 is the same true value that AND, OR and NOT push.
		stack.push( 1 );
	}

}
