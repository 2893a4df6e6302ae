package com.lorvotor.reportplus.datalayer.engine.expressions.information;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * ISNUMBER function returns a boolean value indicating whether the value is a
 * number.
 */
public class ExprFunctionNodeIsnumber extends ExprFunctionNode {
 
	public ExprFunctionNodeIsnumber() {
	}
 
	/**
	 * The result is the integer 1 or 0, so the declared type is NUMBER; parameter types are popped
	 * first.
	 */
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * ISNUMBER(expression) returns 1 if the value is a number and 0 otherwise.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		int result = 0;
        if( getParameterCount() == 1 )
		{
			Object value = NativeDataLayerUtility.unwrapNull( stack.pop() );
   
			// What counts as a number is decided by isNumber; a null marker unwraps to plain null
			// before the check.
			result = NativeDataLayerUtility.isNumber(value) ? 1 : 0;
		}
                   
		stack.push(result);
	}
 
}
