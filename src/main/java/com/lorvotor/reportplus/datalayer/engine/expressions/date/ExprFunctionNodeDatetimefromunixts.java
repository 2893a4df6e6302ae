/*
 * Converts a numeric Unix timestamp into a date-time. evaluate pops the single argument and, if it
 * is a number, passes its long value to NativeDataLayerUtility.getDateTimeFromUnixTimestamp. A
 * non-number or a parameter count other than one pushes a wrapped null. evaluateResultType
 * discards the parameter types and pushes DATE_TIME.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeDatetimefromunixts extends ExprFunctionNode
{
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;
		
		if (this.getParameterCount() == 1) 
		{
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			// The number check keeps strings and dates out of toLong, so only numeric input
			// reaches the timestamp conversion.
			if (value != null && NativeDataLayerUtility.isNumber(value)) 
			{
				result = NativeDataLayerUtility.getDateTimeFromUnixTimestamp(NativeDataLayerUtility.toLong(value, 0L));
			} 
		}
		
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
	
	// %expression_function_introduction%
	// |%valid_name%| ( %timeValue_name% )
	// Expression function introduction
	// %timeValue_name:- the unix time stamp, %the seconds after January 1, 1970
	// %valid_returnvalue%
	// |DateTime|
	// %end%
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		popAllParameters(stack);
		stack.push(DashboardDataType.DATE_TIME);
	}
}
