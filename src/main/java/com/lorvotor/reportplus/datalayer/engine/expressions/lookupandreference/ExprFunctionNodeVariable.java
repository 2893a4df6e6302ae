/*
 * Looks up a named global variable: the first parameter expression is evaluated to a name, and
 * that name is looked up in the HashMap kept in the context under globalVariablesKey. Both
 * evaluate and evaluateResultType go through getVariableValue. So the result type is decided from
 * the variable's current value rather than from a declared type.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.lookupandreference;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ExprFunctionNodeVariable extends ExprFunctionNode
{
	private ArrayList _parameterExpressions;

	public ArrayList setParameterExpressions(ArrayList value) {
		_parameterExpressions=value;
		return value;
	}

	public ArrayList getParameterExpressions() {
		return _parameterExpressions;
	}

	public ExprFunctionNodeVariable()
	{
		this.setFunctionName("variable");
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object value = this.getVariableValue(context, stack);

		// A missing variable and a variable mapped to null both end up as a wrapped null.
		if (value != null)
		{
			stack.push(value);
		}

		else
		{
			stack.push(NativeDataLayerUtility.wrapNull(null));
		}
	}

	/**
	 * Returns null in four cases: there are no parameters, the name does not evaluate to a String,
	 * no global variables map is present, or the name is not a key in it.
	 */
	private Object getVariableValue(ExprEvaluationContext context, ArrayDeque stack)
	{
		if (this.getParameterExpressions().size() == 0)
		{
			return null;
		}

		ExprEvaluator evaluator = new ExprEvaluator(context, (ArrayList)this.getParameterExpressions().get(0));

		Object vname = evaluator.evaluate();

		if (!(vname instanceof String))
		{
			return null;
		}

		String variableName = (String)vname;
		Object globalVariables = context.getRuntimeValue(ExprEvaluationContext.globalVariablesKey);

		if (globalVariables != null)
		{
			HashMap globalVariablesContext = (HashMap)globalVariables;

			if (globalVariablesContext.containsKey(variableName))
			{
				return globalVariablesContext.get(variableName);
			}
		}

		return null;
	}

	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object value = this.getVariableValue(context, stack);

		// Unknown variables are typed as strings.
		if (value == null)
		{
			stack.push(DashboardDataType.STRING1);
			return;
		}

		// Calendar values are typed as date-time, numbers as number, and anything else, such as a
		// String, as string.
		if (value instanceof Calendar)
		{
			stack.push(DashboardDataType.DATE_TIME);
		}
		else if (NativeDataLayerUtility.isNumber(value))
		{
			stack.push(DashboardDataType.NUMBER);
		}

		else
		{
			stack.push(DashboardDataType.STRING1);
		}
	}
}
