/*
 * Arithmetic expression made of a NumericOperator and left and right operands, always typed
 * NUMBER. Rewrites keep the operator and build a new node around the replaced operands.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class NumericBinaryOperationNode extends BinaryOperationNode
{
	/**
	 * Starts as ADDITION through __DEFAULT, but the constructor always overwrites it with the
	 * operator passed in.
	 */
	private NumericOperator _operator = com.lorvotor.reveal.core.query.NumericOperator.__DEFAULT;
	private NumericOperator setOperator(NumericOperator value)
	{
		_operator = value;

		return value;
	}
	public NumericOperator getOperator()
	{
		return _operator;
	}

	public NumericBinaryOperationNode(NumericOperator op, ExpressionNode leftOperand, ExpressionNode rightOperand)
	{
		super(leftOperand, rightOperand);
		setOperator(op);
	}

	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
	{
		// Left is checked first, so if both operands are the same instance as oldNode, only the
		// left one is replaced.
		if (this.getLeftOperand() == oldNode)
		{
			return new NumericBinaryOperationNode(this.getOperator(), (ExpressionNode)(Object)newNode, this.getRightOperand());
		}
		else if (this.getRightOperand() == oldNode)
		{
			return new NumericBinaryOperationNode(this.getOperator(), this.getLeftOperand(), (ExpressionNode)(Object)newNode);
		}

		throw new RuntimeException("Invalid replacement element");
	}

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
	{
		// Both sides are rewritten before the comparison, so a change on either side alone is
		// enough to build a new node.
		QueryNode newLeft = this.getLeftOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
		QueryNode newRight = this.getRightOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

		if (newLeft == this.getLeftOperand() && newRight == this.getRightOperand()) return this;

		return new NumericBinaryOperationNode(this.getOperator(), (ExpressionNode)newLeft, (ExpressionNode)newRight);
	}

	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		// NUMBER whatever the operand types or the operator.
		return DashboardDataType.NUMBER;
	}
}
