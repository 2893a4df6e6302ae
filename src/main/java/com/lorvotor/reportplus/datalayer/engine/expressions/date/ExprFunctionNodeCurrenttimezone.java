/*
 * Pushes the "_userTimeZone" entry from the global variables map held in the evaluation context.
 * evaluateResultType discards every parameter type and pushes STRING1. evaluate pushes a wrapped
 * null when no map comes back from the context or the map lacks that key.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;
import java.util.HashMap;

public class ExprFunctionNodeCurrenttimezone extends ExprFunctionNode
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
		Object result = null;
		
		HashMap variables = Caster.dynamicCast(context.getRuntimeValue(ExprEvaluationContext.globalVariablesKey), HashMap.class);
		
		if (variables != null && variables.containsKey("_userTimeZone")) 
		{			
			// A key whose value is null also ends up here, and wrapNull handles it the same way as
			// a missing key.
			result = variables.get("_userTimeZone");
		}
		
		stack.push(NativeDataLayerUtility.wrapNull(result));
	}
}
