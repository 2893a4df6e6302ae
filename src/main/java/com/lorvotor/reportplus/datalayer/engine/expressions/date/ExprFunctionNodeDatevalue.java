/*
 * Parses a text argument into a date-time, using an optional format and an optional locale.
 * Depending on the parameter count, evaluate pops the locale, then the format, then the text. A
 * locale or format that is not a string becomes null. The parsing itself is done by
 * NativeExprUtility.parseStringDate, and text that is not a string yields a wrapped null.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeDatevalue extends ExprFunctionNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		popAllParameters(stack);
		stack.push(DashboardDataType.DATE_TIME);
	}
	
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) 
	{
		Object locale = null;
		Object format = null;
		Object text = null;
		Object result = null;
		
		int paramCount = this.getParameterCount();

		if (paramCount >= 3) 
		{
			locale = NativeDataLayerUtility.unwrapNull(stack.pop());
			if (!(locale instanceof String)) 
			{
				locale = null;
			}
		}

		if (paramCount >= 2) 
		{
			format = NativeDataLayerUtility.unwrapNull(stack.pop());
			if (!(format instanceof String)) 
			{
				format = null;
			}
		}

		// The default covers both an omitted format and a format argument that is not a string.
		// For example, DATEVALUE("2021/3/7") is parsed with the pattern yyyy/M/d.
		if (format == null) 
		{
			format = "yyyy/M/d";
		}

		if (paramCount >= 1)
		{
			text = NativeDataLayerUtility.unwrapNull(stack.pop());
			
			if (text != null && text instanceof String) 
			{
				result = NativeExprUtility.parseStringDate((String)text, (String)format, (String)locale);
			}		
		}

		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
