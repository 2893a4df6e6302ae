/*
 * Expression node that joins two operands as a string. Replacing either operand or rewriting their
 * defines yields a new node, and its inferred type is STRING1 whatever the operands are.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class StringConcatNode extends BinaryOperationNode {
    public StringConcatNode(ExpressionNode leftOperand, ExpressionNode rightOperand) {
        super(leftOperand, rightOperand);
    }

    @Override
    protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) 
    {
            // The left operand is checked first, so if both operands are the same instance, only
            // the left one is swapped.
            if (this.getLeftOperand() == oldNode)
                return new StringConcatNode((ExpressionNode) newNode, this.getRightOperand());
            if (this.getRightOperand() == oldNode)
                return new StringConcatNode(this.getLeftOperand(), (ExpressionNode) newNode);

            throw new RuntimeException("Invalid replacement element");
    }

    @Override
    public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)
    {
        // Both sides are rewritten before they are compared, so a change on either side alone
        // produces a new node that also takes the other side's result.
        QueryNode newLeft = this.getLeftOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
        QueryNode newRight = this.getRightOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

        // This node is reused only when neither side came back as a different instance.
        if ((newLeft == this.getLeftOperand()) && (newRight == this.getRightOperand()))
            return this;

        return new StringConcatNode((ExpressionNode)newLeft, (ExpressionNode)newRight);
    }

    @Override
    public DashboardDataType inferType
    (
        Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, 
        Func__2<String, DashboardDataType> columnTypeResolver
    ) 
    {
        // Child expression types are not used for type inference
        return DashboardDataType.STRING1;
    }
}
