/*
 * Expression node comparing two operands with a ComparisonOperator, always typed boolean. It is
 * not modified in place: replacing an operand or defines yields a new ComparisonNode keeping the
 * same operator, or this when nothing changed.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

@SuppressWarnings("all")
public class ComparisonNode extends BinaryOperationNode {
	
	private ComparisonOperator _operator = ComparisonOperator.__DEFAULT;
	private ComparisonOperator setOperator(ComparisonOperator value) {
		return _operator = value;
	}
	public ComparisonOperator getOperator() {
		return _operator;
	}
	
	
	public ComparisonNode(
			ComparisonOperator op,
			ExpressionNode leftOperand,
			ExpressionNode rightOperand) {
		super(leftOperand, rightOperand);
		setOperator(op);
	}

	
	@Override
	protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
		// Checks the left operand first and by reference, so if one instance sits on both sides
		// only the left is replaced; an oldNode on neither side throws.
		if(getLeftOperand() == oldNode) {
			return new ComparisonNode(getOperator(), (ExpressionNode)newNode, getRightOperand());
		} else if (getRightOperand() == oldNode) {
			return new ComparisonNode(getOperator(), getLeftOperand(), (ExpressionNode)newNode);
		}
		throw new RuntimeException("Invalid replacement element");
	}
	

	@Override
	public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
		// Both sides are always rewritten before the check, and this is returned only when both
		// come back as the same instances.
		QueryNode newLeft = getLeftOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
		QueryNode newRight = getRightOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

		if(newLeft == getLeftOperand() && newRight == getRightOperand())
			return this;

		return new ComparisonNode(getOperator(), (ExpressionNode)newLeft, (ExpressionNode)newRight);
	}

	
	@Override
	public DashboardDataType inferType(Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, Func__2<String, DashboardDataType> columnTypeResolver)
	{
		return DashboardDataType.BOOLEAN1;
	}
}
