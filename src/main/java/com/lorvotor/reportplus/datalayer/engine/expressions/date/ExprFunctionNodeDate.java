/*
 * Builds a date-time from up to six numeric arguments: year, month, day, hour, minute and second.
 * Arguments lie on the stack in call order, so evaluate pops them last-first through cascading
 * count checks. Components that are not supplied stay null and are passed that way to
 * NativeExprUtility.createDateTime.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;

public class ExprFunctionNodeDate extends ExprFunctionNode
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
		Number year = null;
		Number month = null;
		Number day = null;
		Number hour = null;
		Number minute = null;
		Number second = null;
		
		int paramCount = this.getParameterCount();
		
		// Each check also runs for every larger count. For example, three parameters pop day, then
		// month, then year, leaving hour, minute and second null.
		if (paramCount >= 6) 
		{
			second = popNonNegativeNumber(stack);
		}
		
		if (paramCount >= 5) 
		{
			minute = popNonNegativeNumber(stack);
		}
		
		if (paramCount >= 4) 
		{
			hour = popNonNegativeNumber(stack);
		}
		
		if (paramCount >= 3) 
		{
			day = popNonNegativeNumber(stack);
		}
		
		if (paramCount >= 2) 
		{
			month = popNonNegativeNumber(stack);
		}
		
		if (paramCount >= 1) 
		{
			year = popNonNegativeNumber(stack);
		}
		
		Object dateTimeObject = NativeExprUtility.createDateTime(year, month, day, hour, minute, second);
		stack.push(dateTimeObject);
	}
	
	/**
	 * Pops one operand and returns it as a Number. It returns null for a negative or non-numeric
	 * value or one that converts to NaN, but the operand is popped either way so later pops stay
	 * aligned.
	 */
	private static Number popNonNegativeNumber(ArrayDeque stack)
	{
		Object o = stack.pop();
		if (NativeExprUtility.isNonNegativeNumber(o))
		{
			double d = NativeDataLayerUtility.toDouble(o);
			if (Double.isNaN(d))
			{
				return null;
			}
			
			Number n = NativeDataLayerUtility.wrapDouble(d);
			
			return n;
		}
		return null;
	}
}
