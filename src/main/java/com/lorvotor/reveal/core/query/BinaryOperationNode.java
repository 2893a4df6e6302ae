/*
 * Abstract base for expression nodes with a left and a right operand, both set only by the
 * constructor through private setters, so subclasses such as ComparisonNode read but never
 * reassign them.
 */
package com.lorvotor.reveal.core.query;

@SuppressWarnings("all")
public abstract class BinaryOperationNode extends ExpressionNode {
	
	private ExpressionNode _leftOperand;
	private ExpressionNode setLeftOperand(ExpressionNode value) {
		return _leftOperand = value;
	}
	public ExpressionNode getLeftOperand() {
		return _leftOperand;
	}
	
	
	private ExpressionNode _rightOperand;
	private ExpressionNode setRightOperand(ExpressionNode value) {
		return _rightOperand = value;
	}
	public ExpressionNode getRightOperand() {
		return _rightOperand;
	}
	
	
	public BinaryOperationNode(ExpressionNode leftOperand, ExpressionNode rightOperand) {
		setLeftOperand(leftOperand);
		setRightOperand(rightOperand);
	}
	
}
