/*
 * Pushes the last date of the month containing a date argument, obtained from
 * DataLayerUtility.lastDateForPeriod with MONTH aggregation. evaluate needs exactly one parameter
 * and a Calendar value, and pushes a wrapped null otherwise.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;
import java.util.Calendar;

public class ExprFunctionNodeEndofmonth extends ExprFunctionNode
{
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object date = null;
		Object result = null;
		
		if (this.getParameterCount() == 1) 
		{
			date = NativeDataLayerUtility.unwrapNull(stack.pop());
			
			if (date instanceof Calendar) 
			{				
				Calendar calendar = (Calendar)date;
				
				result = DataLayerUtility.lastDateForPeriod(calendar, DashboardDateAggregationType.MONTH);
			}
		} 
		
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
	
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		// Only the argument's type drives the result: DATE_TIME input stays DATE_TIME, while any
		// other type, including TIME or STRING1, is reported as DATE.
		DashboardDataType fieldType = (DashboardDataType)stack.pop();
		if (fieldType == DashboardDataType.DATE_TIME)
		{
			stack.push(DashboardDataType.DATE_TIME);
		}
		else
		{
			stack.push(DashboardDataType.DATE);
		}
	}
}
