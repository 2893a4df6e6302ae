/*
 * Formats a date argument as text using a pattern and an optional locale. evaluate pops the locale
 * when three parameters are given, then the format, then the date. The string comes from
 * NativeExprUtility.formatDate. A format that is not a string, a date that is not a Calendar, or
 * fewer than two parameters pushes a wrapped null. evaluateResultType pushes STRING1.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

public class ExprFunctionNodeFormatdate extends ExprFunctionNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		popAllParameters(stack);
		stack.push(DashboardDataType.STRING1);
	}
	
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object locale = null;
		Object format = null;
		Object date = null;
		Object result = null;
		
		int paramCount = this.getParameterCount();
		if (paramCount >= 3) 
		{		
			locale = NativeDataLayerUtility.unwrapNull(stack.pop());			
			// A locale that is not a string is treated as absent instead of failing, so formatDate
			// receives null for it.
			if (!(locale instanceof String)) 
			{
				locale = null;
			}		
		}
		
		if (paramCount >= 2) 
		{
			format = NativeDataLayerUtility.unwrapNull(stack.pop());
			date = NativeDataLayerUtility.unwrapNull(stack.pop());
			
			if (format instanceof String && date instanceof Calendar) 
			{				
				result = NativeExprUtility.formatDate((Calendar)date, (String)format, (String)locale);		
			}					
		} 
		
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
