/*
 * Wraps a table query as an expression, such as the subquery inside ValueInListNode, and rebuilds
 * on replacement and define rewriting the same way as the scalar wrapper. Asking it for a type
 * throws UnsupportedOperationException.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class TableSubQueryNode extends SubQueryNode {
    public TableSubQueryNode(BaseTableNode node) {
        super(node);
    }

    @Override
    protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) 
    {
        if (oldNode != this.getQueryTableExpression())
            throw new RuntimeException("Invalid replacement element");

        return new TableSubQueryNode((BaseTableNode) newNode);
    }

    @Override
    public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) 
    {
        BaseTableNode newTableNode = (BaseTableNode)this.getQueryTableExpression().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

        // With a TableNode or SummarizationNode child, the rewrite always returns a new table, so
        // this branch builds a new wrapper whose table has an empty defines list.
        return newTableNode == this.getQueryTableExpression() ? this : new TableSubQueryNode(newTableNode.queryNodeClearingDefineList());
    }

    @Override
    public DashboardDataType inferType
    (
        Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, 
        Func__2<String, DashboardDataType> columnTypeResolver
    )
    {
        throw new UnsupportedOperationException();
    }
}
