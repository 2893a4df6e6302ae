/*
 * Unary plus or minus applied to one operand, always typed NUMBER. Rewrites return a new node with
 * the same operator, or this when the operand is unchanged.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class NumericUnaryOperationNode extends UnaryOperationNode
{
	private NumericUnaryOperator _operator = com.lorvotor.reveal.core.query.NumericUnaryOperator.__DEFAULT;
	private NumericUnaryOperator setOperator(NumericUnaryOperator value)
	{
		_operator = value;

		return value;
	}
	public NumericUnaryOperator getOperator()
	{
		return _operator;
	}

	/**
	 * The argument order is operand first, then operator, the reverse of
	 * NumericBinaryOperationNode's constructor.
	 */
	public NumericUnaryOperationNode(ExpressionNode operand, NumericUnaryOperator op)
	{
		super(operand);
		setOperator(op);
	}

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		// Only the operand itself, matched by identity, can be swapped; the operator is copied
		// unchanged.
		if (this.getOperand() == oldNode)
		{
			return new NumericUnaryOperationNode((ExpressionNode)(Object)newNode, this.getOperator());
		}

		throw new RuntimeException("Invalid replacement element");
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
	{
		ExpressionNode newOperand = (ExpressionNode)this.getOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
		// Reference equality decides whether a new node is needed.
		return newOperand == this.getOperand() ? this : new NumericUnaryOperationNode(newOperand, this.getOperator());
	}

	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		return DashboardDataType.NUMBER;
	}
}
