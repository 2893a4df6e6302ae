/*
 * Returns a value stored in the evaluation context by an earlier step, and falls back to a
 * parameter expression when nothing is stored yet. Its parameters are kept as separate expression
 * lists, and each one is run through a fresh ExprEvaluator rather than popped from the stack.
 * evaluateFirstParameter writes into the context under variableName, and evaluate reads that same
 * key. So evaluate only sees what an earlier evaluateFirstParameter call left there.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.lookupandreference;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluator;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.expressions.IExprNodeWithParameterExpressions;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class ExprFunctionNodePrevious extends ExprFunctionNode implements IExprNodeWithParameterExpressions
{
	/**
	 * Context key shared by the write in evaluateFirstParameter and the read in evaluate.
	 */
	private String variableName;

	/**
	 * One ArrayList per parameter, each holding that parameter's expression; the casts to
	 * ArrayList below rely on this shape.
	 */
	private ArrayList _parameterExpressions;

	public ArrayList setParameterExpressions(ArrayList value) {
		_parameterExpressions=value;
		return value;
	}

	public ArrayList getParameterExpressions() {
		return _parameterExpressions;
	}

	public ExprFunctionNodePrevious(String variableName)
	{
		this.variableName = variableName;
		this.setFunctionName("previous");
	}

	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		// With no parameters the node is typed as a string.
		if (this.getParameterExpressions().size() == 0)
		{
			stack.push(DashboardDataType.STRING1);
			return;
		}

		ExprEvaluator evaluator = new ExprEvaluator(context, (ArrayList)this.getParameterExpressions().get(0));

		Object resultType = evaluator.evaluateResultType();

		// With two or more parameters, the types of the first and second expressions are merged by
		// resolveTypeConflicts; with exactly one, the first expression's type is wrapped instead.
		if(this.getParameterExpressions().size() > 1) {
			evaluator = new ExprEvaluator(context, (ArrayList)this.getParameterExpressions().get(1));
			Object defaultValueResultType = evaluator.evaluateResultType();
			Object type = this.resolveTypeConflicts(resultType, defaultValueResultType);
			stack.push(type);

		} else {
			stack.push(NativeDataLayerUtility.wrapNull(resultType));
		}
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		Object previousValue = context.getRuntimeValue(this.variableName);
		// A null from the context means nothing has been stored yet under variableName, so a
		// fallback is pushed instead.
		if (previousValue == null)
		{
			// The fallback is the first parameter expression's value, and only when at least two
			// parameters exist; with zero or one parameter a wrapped null is pushed.
			if (this.getParameterExpressions().size() > 1)
			{
				ExprEvaluator evaluator = new ExprEvaluator(context, (ArrayList) this.getParameterExpressions().get(0));
				Object resultValue = evaluator.evaluate();
				stack.push(NativeDataLayerUtility.wrapNull(resultValue));
			}
			else
			{
				stack.push(NativeDataLayerUtility.wrapNull(null));
			}
		}
		else
		{
			stack.push(previousValue);
		}
	}

	public void evaluateFirstParameter(ExprEvaluationContext context)
	{
		if (this.getParameterExpressions().size() > 0) {
			// Stores the value of the last parameter expression under variableName: with one
			// parameter that is the first, with two it is the second. With no parameters nothing
			// is stored.
			ExprEvaluator evaluator = new ExprEvaluator(context, (ArrayList)this.getParameterExpressions().get(this.getParameterExpressions().size() - 1));
			Object resultValue = evaluator.evaluate(false);
			context.setRuntimeValue(this.variableName, resultValue);
		}
	}
}
