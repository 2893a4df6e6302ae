package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TimeValue;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Extracts the minute from a time or date argument. evaluate reads the minute field of a TimeValue
 * or calls NativeExprUtility.getMinute for a Calendar. It pushes a wrapped null for other values
 * or when there are no parameters. evaluateResultType discards the parameter types and pushes
 * NUMBER.
 */
public class ExprFunctionNodeMinute extends ExprFunctionNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		popAllParameters(stack);
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result;

		if (this.getParameterCount() < 1) 
		{
			result = null;
		} else 
		{
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			
			// TimeValue is checked before Calendar because time-only values carry their minute as
			// a field and need no calendar lookup.
			if (value instanceof TimeValue)
			{
				result = ((TimeValue)value).minute;
			}
			else if (value instanceof Calendar)
			{	
				result = NativeExprUtility.getMinute((Calendar)value);
			}
			else
			{
				result = null;
			}
		
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
