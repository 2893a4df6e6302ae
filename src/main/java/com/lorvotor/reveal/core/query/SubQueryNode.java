/*
 * Base for expressions that wrap a table query, storing that query once at construction with no
 * public way to change it.
 */
package com.lorvotor.reveal.core.query;

public abstract class SubQueryNode extends ExpressionNode {
    private BaseTableNode _queryTableExpression;
    private BaseTableNode setQueryTableExpression(BaseTableNode value) { return _queryTableExpression = value; }
    public BaseTableNode getQueryTableExpression() { return _queryTableExpression; }

    public SubQueryNode (BaseTableNode node) {
        this.setQueryTableExpression(node);
    }
}
