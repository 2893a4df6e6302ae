/*
 * Implements the Now expression function. evaluateResultType pops the parameter types and reports
 * DATE_TIME. evaluate pushes the current UTC date and time, read from the date-time service of the
 * evaluation context's data layer context.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IDateTimeService;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * Gets the current date and time in UTC.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Now</b>() -> now</li>
 * </ul>
 */
public class ExprFunctionNodeNow extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.DATE_TIME);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		// No argument is popped here. The value comes from whichever IDateTimeService the context
		// supplies, not from a direct clock call.
		IDateTimeService dateTimeService = context.getDataLayerContext().getDateTime();
		stack.push(dateTimeService.getUtcNow());
	}
}
