/*
 * Computes the fiscal quarter of a date, given the month in which the fiscal year starts. evaluate
 * pops the start month, then the date. It calls NativeExprUtility.getFiscalQuarter only when the
 * month is between 1 and 12 and the value is a Calendar, and pushes the quarter wrapped as an int
 * or a wrapped null.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

public class ExprFunctionNodeFquarter extends ExprFunctionNode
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
		Object result = null;
		
		if (this.getParameterCount() == 2) 
		{
			// A null or non-numeric month comes out as 0, the value passed to toInt, which the
			// 1–12 check then rejects.
			int fmonth = NativeDataLayerUtility.toInt(NativeDataLayerUtility.unwrapNull(stack.pop()), 0);
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			
			if (fmonth >= 1 && fmonth <= 12) 
			{
				
				if (value instanceof Calendar) 
				{
					Calendar calendar = (Calendar)value;
					
					result = NativeExprUtility.getFiscalQuarter(calendar, fmonth);
				} 
			} 
		}
		
		// The result is cast to Integer for wrapInt, so getFiscalQuarter must return an Integer.
		stack.push(result != null ? NativeDataLayerUtility.wrapInt((Integer)result) : NativeDataLayerUtility.wrapNull(null));
	}
}
