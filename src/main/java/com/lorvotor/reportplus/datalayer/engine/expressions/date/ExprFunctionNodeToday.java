/*
 * Implements the Today expression function. evaluateResultType pops the parameter types and
 * reports DATE. evaluate pushes the current UTC date, taken from the date-time service that the
 * evaluation context's data layer context provides.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions.date;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.IDateTimeService;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprEvaluationContext;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExprFunctionNode;

import java.util.ArrayDeque;

/**
 * Gets the today date in UTC.
 * <p/>
 * Signatures:
 * <ul>
 * <li><b>Today</b>() -> today</li>
 * </ul>
 */
public class ExprFunctionNodeToday extends ExprFunctionNode {
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack) {
		popAllParameters(stack);
		stack.push(DashboardDataType.DATE);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack) {
		// Nothing is popped. The date depends only on the IDateTimeService the context returns,
		// not on any argument.
		IDateTimeService dateTimeService = context.getDataLayerContext().getDateTime();
		stack.push(dateTimeService.getUtcToday());
	}
}
