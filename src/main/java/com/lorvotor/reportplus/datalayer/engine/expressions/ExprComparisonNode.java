package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TimeValue;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.util.ArrayDeque;
import java.util.Calendar;

/**
 * Comparison operator (= &lt;&gt; &lt; &lt;= &gt; &gt;=). Pushes 1 or 0, the booleans of the
 * logic functions. Numbers compare by value, dates and times by instant, anything else by its text
 * ignoring case. A null operand is only equal to another null and is neither less nor greater than
 * anything.
 */
public class ExprComparisonNode extends ExprBinaryOperationNode
{
	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		stack.pop();
		stack.pop();
		stack.push(DashboardDataType.NUMBER);
	}

	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		// right operand on top
		Object right = NativeDataLayerUtility.unwrapNull(stack.pop());
		Object left = NativeDataLayerUtility.unwrapNull(stack.pop());
		String operation = this.getOperation();

		boolean result;
		if (left == null || right == null)
		{
			boolean bothNull = left == null && right == null;
			result = operation.equals("=") ? bothNull : operation.equals("<>") ? !bothNull : false;
		}
		else
		{
			int comparison = compare(left, right);
			if (operation.equals("="))
				result = comparison == 0;
			else if (operation.equals("<>"))
				result = comparison != 0;
			else if (operation.equals("<"))
				result = comparison < 0;
			else if (operation.equals("<="))
				result = comparison <= 0;
			else if (operation.equals(">"))
				result = comparison > 0;
			else
				result = comparison >= 0;
		}

		stack.push(result ? 1 : 0);
	}

	private static int compare(Object left, Object right)
	{
		if (NativeDataLayerUtility.isNumber(left) && NativeDataLayerUtility.isNumber(right))
			return Double.compare(NativeDataLayerUtility.toDouble(left), NativeDataLayerUtility.toDouble(right));
		if (left instanceof Calendar && right instanceof Calendar)
			return Long.compare(((Calendar)left).getTimeInMillis(), ((Calendar)right).getTimeInMillis());
		if (left instanceof TimeValue && right instanceof TimeValue)
			return Double.compare(NativeExprUtility.getSecondsSinceReferenceTime(NativeDataLayerUtility.dateTimeFromTime((TimeValue)left)),
				NativeExprUtility.getSecondsSinceReferenceTime(NativeDataLayerUtility.dateTimeFromTime((TimeValue)right)));

		return EngineUtility.objectToString(left).compareToIgnoreCase(EngineUtility.objectToString(right));
	}
}
