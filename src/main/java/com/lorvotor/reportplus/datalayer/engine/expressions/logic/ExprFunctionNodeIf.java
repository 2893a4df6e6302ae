package com.lorvotor.reportplus.datalayer.engine.expressions.logic;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * IF function returns <i>then</i> if the condition evaluates to TRUE
 * or <i>else</i> if the condition evaluates to FALSE. Both the then and the else parameters
 * are evaluated regardless.
 */
public class ExprFunctionNodeIf extends ExprFunctionNode {
 
	public ExprFunctionNodeIf() {
	}
 
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		// Arguments are pushed in order, so else is on top; null markers are unwrapped before the
		// two branch types are reconciled.
		Object elseType = NativeDataLayerUtility.unwrapNull(stack.pop());
		Object thenType = NativeDataLayerUtility.unwrapNull(stack.pop());
		stack.pop();
		stack.push(resolveTypeConflicts(thenType, elseType));
	}

	/**
	 * Runs the IF function.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque paramValues) {
		// Pop order is the reverse of argument order: else, then, condition. Both branches were
		// already evaluated; only the choice happens here.
		Object elseObject = paramValues.pop();
		Object thenObject = paramValues.pop();
		Object condition = paramValues.pop();

		if ( NativeDataLayerUtility.toBoolean(condition)) {
			paramValues.push( thenObject );
		} else {
			paramValues.push( elseObject );
		}

	}
 
}
