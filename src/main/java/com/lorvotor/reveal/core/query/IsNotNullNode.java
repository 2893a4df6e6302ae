/*
 * Expression node testing that its one operand is not null. It always infers BOOLEAN1, and it is
 * rebuilt rather than mutated when its operand changes.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class IsNotNullNode extends UnaryOperationNode {

	public IsNotNullNode(ExpressionNode operand)
	{
		super(operand);
	}

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		// Only the direct operand, compared by identity, can be replaced; anything else throws.
		if (this.getOperand() == oldNode)
		{
			return new IsNotNullNode((ExpressionNode)(Object)newNode);
		}

		throw new RuntimeException("Invalid replacement element");
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
	{
		ExpressionNode newOperand = (ExpressionNode)this.getOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
		// Returns this when the operand's define rewrite gave back the same instance, so unchanged
		// subtrees stay shared.
		return newOperand == this.getOperand() ? this : new IsNotNullNode(newOperand);
	}

	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		return DashboardDataType.BOOLEAN1;
	}
}
