/*
 * Base for expressions with exactly one operand, set once by the constructor and readable only
 * through getOperand.
 */
package com.lorvotor.reveal.core.query;

public abstract class UnaryOperationNode extends ExpressionNode 
{
    private ExpressionNode _operand;
    private ExpressionNode setOperand(ExpressionNode value) { return _operand = value; }
    public ExpressionNode getOperand() { return _operand; }

    public UnaryOperationNode(ExpressionNode operand) {

        this.setOperand(operand);
    }
}
