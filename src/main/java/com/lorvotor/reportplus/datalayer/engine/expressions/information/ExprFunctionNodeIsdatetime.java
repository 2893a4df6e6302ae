package com.lorvotor.reportplus.datalayer.engine.expressions.information;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * ISDATETIME function returns a boolean value indicating whether the value is a
 * Datetime.
 */
public class ExprFunctionNodeIsdatetime extends ExprFunctionNode {
 
	public ExprFunctionNodeIsdatetime() {
	}
 
	/**
	 * Any parameter types are popped, and NUMBER is pushed because the result is the integer 1 or
	 * 0.
	 */
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * ISDATETIME(expression) returns 1 if the value is a Datetime and 0 otherwise.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		int result = 0;
        if( getParameterCount() == 1 )
		{
			Object value = NativeDataLayerUtility.unwrapNull( stack.pop() );
   
			// Any Calendar value counts here, so a null unwraps to plain null and gives 0, and
			// ISDATE gives the same answer.
			result = value instanceof Calendar ? 1 : 0;
		}
                   
		stack.push(result);
	}
}
