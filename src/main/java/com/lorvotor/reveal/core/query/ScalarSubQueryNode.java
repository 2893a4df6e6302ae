/*
 * Wraps a table query so it can be used as a single-valued expression. A new wrapper is built,
 * rather than changed in place, whenever its table is replaced or its defines are rewritten, and
 * its type comes from the table's first projected field.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class ScalarSubQueryNode extends SubQueryNode {
    public ScalarSubQueryNode(BaseTableNode node) {
        super(node);
    }

    @Override
    protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) 
    {
        // The wrapped table is the only child, matched by reference, so any other node is
        // rejected.
        if (oldNode != this.getQueryTableExpression())
            throw new RuntimeException("Invalid replacement element");

        return new ScalarSubQueryNode((BaseTableNode) newNode);
    }

    @Override
    public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
        BaseTableNode newTableNode = (BaseTableNode)this.getQueryTableExpression().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

        // If the table came back as the same instance, this wrapper is reused; otherwise the
        // rewritten table has its defines list emptied before it is wrapped.
        return newTableNode == this.getQueryTableExpression() ? this : new ScalarSubQueryNode(newTableNode.queryNodeClearingDefineList());
    }

    @Override
    public DashboardDataType inferType
    (
        Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, 
        Func__2<String, DashboardDataType> columnTypeResolver
    ) 
    {
        // The type of a scalar subquery is the type of the first expression in its select list
        ExpressionNode expr = getQueryTableExpression().getProjection().getFieldList().get(0);
        return expr.inferType(resolveChildExpressionType, columnTypeResolver);
    }
}
