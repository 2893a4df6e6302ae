/*
 * Yields the one-based number of the row currently being evaluated, typed as a number.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.lookupandreference;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

public class ExprFunctionNodeRow extends ExprFunctionNode
{
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		// Parameter types pushed during type evaluation are discarded; the result is a number
		// whatever they are.
		this.popAllParameters(stack);

		stack.push(DashboardDataType.NUMBER);
	}

	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		// getCurrentRow is offset by one, so current row 0 gives 1 and row 4 gives 5.
		stack.push(context.getCurrentRow() + 1);
	}
}
