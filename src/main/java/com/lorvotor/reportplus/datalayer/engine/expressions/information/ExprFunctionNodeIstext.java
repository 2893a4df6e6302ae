package com.lorvotor.reportplus.datalayer.engine.expressions.information;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * ISTEXT function returns a boolean value indicating whether the value is text.
 */
public class ExprFunctionNodeIstext extends ExprFunctionNode {
 
	public ExprFunctionNodeIstext() {
	}
 
	/**
	 * The result is the integer 1 or 0, so NUMBER is pushed after popping the parameter types.
	 */
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * ISTEXT(expression) returns 1 if the value is a string and 0 otherwise.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		int result = 0;
        if( getParameterCount() == 1 )
		{
			Object value = NativeDataLayerUtility.unwrapNull( stack.pop() );
   
			// Only String values count, so an empty string still gives 1 while a null gives 0.
			result = value instanceof String ? 1 : 0;
		}
                   
		stack.push(result);
	}
 
}
