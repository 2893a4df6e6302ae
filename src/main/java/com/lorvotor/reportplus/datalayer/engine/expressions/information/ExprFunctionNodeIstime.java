package com.lorvotor.reportplus.datalayer.engine.expressions.information;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TimeValue;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * ISTIME function returns a boolean value indicating whether the value is a
 * TimeOfDay. Or not.
 */
public class ExprFunctionNodeIstime extends ExprFunctionNode {
 
	public ExprFunctionNodeIstime() {
	}
 
	/**
	 * ISTIME yields the integer 1 or 0, so NUMBER is pushed once the parameter types are popped.
	 */
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * ISTIME(expression) returns 1 if the value is a TimeOfDay and 0 otherwise.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		int result = 0;
        if( getParameterCount() == 1 )
		{
			Object value = NativeDataLayerUtility.unwrapNull( stack.pop() );
   
			// Only TimeValue counts; Calendar values give 0, so a date or datetime is never
			// reported as a time.
			result = value instanceof TimeValue ? 1 : 0;
		}
                   
		stack.push(result);
	}
 
}
