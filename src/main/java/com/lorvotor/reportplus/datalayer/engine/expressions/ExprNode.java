package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A node of a parsed expression. The nodes of an expression form a postfix list: each node pops
 * its operands from the stack and pushes its result, either a value (evaluate) or a
 * DashboardDataType (evaluateResultType).
 */
public abstract class ExprNode
{
	public abstract void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack);

	public abstract void evaluate(ExprEvaluationContext context, ArrayDeque stack);

	/**
	 * Appends the dataset query nodes for this node; false when the node cannot be translated.
	 */
	public abstract boolean evaluateDatasetQueryNode(ExprEvaluationContext context, ArrayList nodes);

	public abstract String getNodeDescription();

	protected static boolean isDateOrDateTime(DashboardDataType type)
	{
		return type == DashboardDataType.DATE || type == DashboardDataType.DATE_TIME;
	}

	/**
	 * Common type of two results that may be either one, as the branches of an if. An unknown
	 * (null) type gives way to the other one, a date and a date-time give DATE_TIME, any other
	 * mismatch gives STRING1.
	 */
	protected Object resolveTypeConflicts(Object type1, Object type2)
	{
		type1 = NativeDataLayerUtility.unwrapNull(type1);
		type2 = NativeDataLayerUtility.unwrapNull(type2);

		if (type1 == null)
			return NativeDataLayerUtility.wrapNull(type2);
		if (type2 == null || type1 == type2)
			return type1;
		if (isDateOrDateTime((DashboardDataType)type1) && isDateOrDateTime((DashboardDataType)type2))
			return DashboardDataType.DATE_TIME;

		return DashboardDataType.STRING1;
	}
}
