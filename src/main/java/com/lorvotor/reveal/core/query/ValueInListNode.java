/*
 * Tests an operand against either a list of values or a table subquery, and types the result as
 * BOOLEAN1. The public constructors each set one source and leave the other null, while the
 * private one lets rebuilds carry both. Only the operand and the subquery take part in replacement
 * and define rewriting; the values list is passed along as it is.
 */
package com.lorvotor.reveal.core.query;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

import java.util.ArrayList;

public class ValueInListNode extends ExpressionNode {
private ExpressionNode _operand;
    private ExpressionNode setOperand(ExpressionNode value) { return _operand = value; }
    public ExpressionNode getOperand() { return _operand; }
    /**
     * Raw list that this class never rewrites or inspects, so its elements are not visited when
     * defines are replaced.
     */
    private ArrayList _values;
    private ArrayList setValues(ArrayList value) { return _values = value; }
    public ArrayList getValues() { return _values; }
    private TableSubQueryNode _tableSubQuery;
    private TableSubQueryNode setTableSubQuery(TableSubQueryNode value) { return _tableSubQuery = value; }
    public TableSubQueryNode getTableSubQuery() { return _tableSubQuery; }
    public ValueInListNode (ExpressionNode operand, ArrayList values) {
        this(operand, (TableSubQueryNode)null, values);
    }

    public ValueInListNode (ExpressionNode operand, TableSubQueryNode subQuery) {
        this(operand, subQuery, (ArrayList) null);
    }

    private ValueInListNode (ExpressionNode operand, TableSubQueryNode subQuery, ArrayList values) {
        this.setOperand(operand);
        this.setTableSubQuery(subQuery);
        this.setValues(values);
    }

    @Override
    protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode)
    {
        // The operand is matched first, and the rebuilt node keeps both the subquery and the
        // values.
        if (this.getOperand() == oldNode)
            return new ValueInListNode((ExpressionNode) newNode, this.getTableSubQuery(), this.getValues());

        if (this.getTableSubQuery() == oldNode)
            return new ValueInListNode(this.getOperand(), (TableSubQueryNode) newNode);

        throw new RuntimeException("Invalid replacement element");
    }

    @Override
    public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) {
        boolean changed = false;

        ExpressionNode newOperand = (ExpressionNode)this.getOperand().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
        // Changes are tracked by reference across the operand and the optional subquery. For
        // example, a changed operand with a null subquery still yields a new node with a null
        // subquery and the same values.
        changed = changed || (newOperand != this.getOperand());

        TableSubQueryNode newTableSubQuery = null;
        if (this.getTableSubQuery() != null) {
            newTableSubQuery = (TableSubQueryNode) this.getTableSubQuery().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
            changed = changed || (newTableSubQuery != this.getTableSubQuery());
        }

        return changed ? new ValueInListNode(newOperand, newTableSubQuery, this.getValues()) : this;
    }

    @Override
    public DashboardDataType inferType
    (
        Func__2<ExpressionNode, DashboardDataType> resolveChildExpressionType, 
        Func__2<String, DashboardDataType> columnTypeResolver
    )
    {
        // Child expression types are not used for type inference
        return DashboardDataType.BOOLEAN1;
    }
}
