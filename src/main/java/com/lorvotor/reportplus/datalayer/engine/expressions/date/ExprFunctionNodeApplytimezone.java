/*
 * Converts a date value into a named time zone, working on the operand stack shared by the
 * expression nodes. evaluateResultType pops two parameter types and pushes TIME when the date
 * argument is TIME, otherwise DATE_TIME. evaluate pops the zone, then the date, because the last
 * argument sits on top of the stack. It pushes the converted Calendar, the unchanged date when the
 * zone is empty or null, or a wrapped null for a non-Calendar date or a parameter count other than
 * two.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;
import java.util.Calendar;

public class ExprFunctionNodeApplytimezone extends ExprFunctionNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		// Discards the time zone parameter's type, since only the date argument decides the result
		// type.
		stack.pop();
		DashboardDataType fieldType = (DashboardDataType)stack.pop();
		if (fieldType == DashboardDataType.TIME)
			stack.push(DashboardDataType.TIME);
		else
			stack.push(DashboardDataType.DATE_TIME);
	}
	
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object timeZone = null;
		Object date = null;
		Object result = null;
		
		if (this.getParameterCount() == 2) 
		{
			timeZone = NativeDataLayerUtility.unwrapNull(stack.pop());
			date = NativeDataLayerUtility.unwrapNull(stack.pop());
			
			if (date instanceof Calendar) 
			{			
				if (timeZone != null && ((String)timeZone).length() > 0) 
				{
					// convert time to specified timezone
					result = NativeDataLayerUtility.applyTimeZone((Calendar)date, (String)timeZone);
				} 
				else 
				{
					// no timezone to convert to
					result = date;
				}
			}
		} 
		
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
