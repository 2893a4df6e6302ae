/*
 * Computes the whole-unit difference between two dates as hours, days, or the hours left over
 * within a day. evaluate pops the lapse code, then date1, then date2. It converts both dates to
 * seconds since a common reference and subtracts date2 from date1. An unknown or empty lapse, a
 * non-Calendar date, or a parameter count other than three pushes a wrapped null.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

public class ExprFunctionNodeDatediff extends ExprFunctionNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		// Pops the three parameter types without inspecting them, because the result is NUMBER
		// whatever they are.
		stack.pop();
		stack.pop();
		stack.pop();
		stack.push(DashboardDataType.NUMBER);
	}
	
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;
		if (this.getParameterCount() == 3) 
		{
			Object lapse = NativeDataLayerUtility.unwrapNull(stack.pop());
			Object date1 = NativeDataLayerUtility.unwrapNull(stack.pop());
			Object date2 = NativeDataLayerUtility.unwrapNull(stack.pop());

			if (date1 instanceof Calendar && date2 instanceof Calendar && lapse != null && ((String)lapse).length() > 0) 
			{
				double s1 = NativeExprUtility.getSecondsSinceReferenceTime((Calendar) date1);
				double s2 = NativeExprUtility.getSecondsSinceReferenceTime((Calendar) date2);
				
				String stringLapse = (String)lapse;
				// Upper-casing makes the lapse match case-insensitive, so 'dh' and 'DH' select the
				// same branch.
				String upperLapse = stringLapse.toUpperCase();
				
				// For example, 90000 seconds gives H = 25, D = 1 (1.04 truncated) and DH = (90000
				// % 86400) / 3600 = 1. The int casts truncate toward zero, and a negative span
				// gives a negative remainder.
				double seconds = (s1 - s2);
				if (upperLapse.equals("H")) {
					result = (int)(seconds / 3600.0);
				} 
				else if (upperLapse.equals("D")) 
				{
					result = (int)(seconds / 86400.0);
				} 
				else if (upperLapse.equals("DH")) 
				{
					result = (int)((seconds % 86400) / 3600.0);
				} 
			}
		}
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
	
	/**
	 * Builds an error that names the rejected lapse and lists h, d and dh as the accepted codes.
	 */
	public static ReportPlusError getInvalidLapseError(String lapse)
	{
		return new ReportPlusError("The lapse value '" + lapse + "' is not in the list of supported values: 'h', 'd', 'dh'");
	}
}
