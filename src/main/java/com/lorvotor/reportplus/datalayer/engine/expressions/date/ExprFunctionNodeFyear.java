/*
 * Computes the fiscal year of a date for a fiscal year that starts in a given month, and reports
 * it as text. evaluate pops the start month, then the date. When the month is between 1 and 12 and
 * the value is a Calendar, it calls NativeExprUtility.getFiscalYear and formats the Integer result
 * with formatFiscalYearResult; otherwise it pushes a wrapped null.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

public class ExprFunctionNodeFyear extends ExprFunctionNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		popAllParameters(stack);
		// The type is STRING1 rather than NUMBER because evaluate pushes the formatted fiscal
		// year, not the raw Integer.
		stack.push(DashboardDataType.STRING1);
	}
	
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object result = null;

		if (this.getParameterCount() == 2) 
		{
			int fmonth = NativeDataLayerUtility.toInt(NativeDataLayerUtility.unwrapNull(stack.pop()), 0);
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());

			if (fmonth >= 1 && fmonth <= 12) 
			{

				if (value instanceof Calendar) 
				{
					Calendar calendar = (Calendar)value;;
					
					result = NativeExprUtility.getFiscalYear(calendar, fmonth);
				}
			}
		}

		stack.push(result != null ? NativeExprUtility.formatFiscalYearResult((Integer)result) : NativeDataLayerUtility.wrapNull(null));
	}
}
