/*
 * Extracts the day component of a date through NativeExprUtility.getDay. evaluateResultType
 * discards the parameter types and pushes NUMBER. evaluate pushes the day for a Calendar operand,
 * and a wrapped null for any other value or when there are no parameters.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

public class ExprFunctionNodeDay extends ExprFunctionNode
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

		// With no parameters nothing is popped, so the stack keeps the operands that belong to
		// other nodes.
		if (this.getParameterCount() < 1) {
			result = null;
		}
		else
		{
			Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
			
			if (value instanceof Calendar) 
			{	
				result = NativeExprUtility.getDay((Calendar) value);
			} 
			else
			{
				result = null;
			}
		}	
		
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}	
}
