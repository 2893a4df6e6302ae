/*
 * Applies a leading sign to the operand that earlier nodes of the postfix list left on the stack.
 * Each of the three paths pops or relies on that single operand: type evaluation always reports
 * NUMBER, value evaluation negates the number for "-" and keeps it as it is for any other sign,
 * and dataset query translation emits a matching unary node.
 */
package com.lorvotor.reportplus.datalayer.engine.expressions;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryUnaryOperationNode;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Sign in front of a reference, function or parenthesis, as in -[Amount]. A sign in front of a
 * number is part of the constant instead.
 */
public class ExprUnaryOperationNode extends ExprNode
{
	private String _operation;

	public String setOperation(String value)
	{
		_operation = value;
		return value;
	}

	public String getOperation()
	{
		return _operation;
	}

	public ExprUnaryOperationNode(String operation)
	{
		this.setOperation(operation);
	}

	@Override
	public void evaluateResultType(ExprEvaluationContext context, ArrayDeque stack)
	{
		// The operand's type is discarded without being checked, so even a string operand reports
		// NUMBER here.
		stack.pop();
		stack.push(DashboardDataType.NUMBER);
	}

	/**
	 * A null operand stays null.
	 */
	@Override
	public void evaluate(ExprEvaluationContext context, ArrayDeque stack)
	{
		// The operand is removed before the null check, so the stack stays balanced on both paths.
		Object value = NativeDataLayerUtility.unwrapNull(stack.pop());
		if (value == null)
		{
			stack.push(NativeDataLayerUtility.wrapNull(null));
			return;
		}

		double number = NativeDataLayerUtility.toDouble(value);
		// With "-", an operand of 5 gives -5; with "+", it gives 5.
		stack.push(NativeDataLayerUtility.wrapDouble(this.getOperation().equals("-") ? -number : number));
	}

	@Override
	public boolean evaluateDatasetQueryNode(ExprEvaluationContext context, ArrayList nodes)
	{
		// The operand's query nodes were appended earlier, so this node follows them in postfix
		// order; this translation never fails.
		nodes.add(new DatasetQueryUnaryOperationNode(this.getOperation()));
		return true;
	}

	@Override
	public String getNodeDescription()
	{
		return this.getOperation() + " sign";
	}
}
