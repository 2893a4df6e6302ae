package com.lorvotor.reportplus.datalayer.engine.expressions.information;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * ISDATE function returns a boolean value indicating whether the value is a
 * Date.
 */
public class ExprFunctionNodeIsdate extends ExprFunctionNode {
 
	public ExprFunctionNodeIsdate() {
	}
 
	/**
	 * ISDATE yields 1 or 0 as an integer, so the declared result type is NUMBER rather than a
	 * boolean type.
	 */
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * ISDATE(expression) returns 1 if the value is a Date and 0 otherwise.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		int result = 0;
        if( getParameterCount() == 1 )
		{
			// Unwrapping turns the null marker into a plain null, which fails the Calendar check
			// and gives 0.
			Object value = NativeDataLayerUtility.unwrapNull( stack.pop() );
   
			result = value instanceof Calendar ? 1 : 0;
		}
                   
		stack.push(result);
	}
 
}
