/*
 * Plain query table node built only from the clauses held by BaseTableNode. Replacing a child
 * rebuilds the node with just that clause swapped. Rewriting defines rebuilds it from the
 * rewritten projection, from, search condition and sort list under the new defines list. Clearing
 * defines keeps every clause but empties the defines list.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class TableNode extends BaseTableNode {


    public TableNode
    (
        DefinesListNode definesList, ProjectionNode projection, FromNode from, ExpressionNode searchCondition,
        SortSpecificationListNode sortSpecificationList, Number limit, Number offset
    ) {
        super(definesList, projection, from, searchCondition, sortSpecificationList, limit, offset);

        
    }

    @Override
    protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) 
    {
        // Slots are compared by reference in the order defines, projection, from, search
        // condition, sort list. The first match wins, and a node found in none of them raises the
        // exception.
        if (this.getDefinesList() == oldNode)
            return new TableNode((DefinesListNode) newNode, this.getProjection(), this.getFrom(), this.getSearchCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getProjection() == oldNode)
            return new TableNode(this.getDefinesList(), (ProjectionNode) newNode, this.getFrom(), this.getSearchCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getFrom() == oldNode)
            return new TableNode(this.getDefinesList(), this.getProjection(), (FromNode) newNode, this.getSearchCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getSearchCondition() == oldNode)
            return new TableNode(this.getDefinesList(), this.getProjection(), this.getFrom(), (ExpressionNode) newNode, this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getSortSpecificationList() == oldNode)
            return new TableNode(this.getDefinesList(), this.getProjection(), this.getFrom(), this.getSearchCondition(), (SortSpecificationListNode) newNode, this.getLimit(), this.getOffset());

        throw new RuntimeException("Invalid replacement element");
    }

    @Override
    public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) 
    {
        ProjectionNode newProjectionNode = (ProjectionNode)this.getProjection().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
        FromNode newFromNode = (FromNode)this.getFrom().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
        // The search condition and the sort list may be null, and they are then kept null rather
        // than rewritten.
        ExpressionNode newSearchConditionNode = this.getSearchCondition() != null ? (ExpressionNode)this.getSearchCondition().queryNodeByReplacingDefines(oldDefinesList, newDefinesList) : null;

        SortSpecificationListNode newSortSpecificationNode = this.getSortSpecificationList() != null ? (SortSpecificationListNode)this.getSortSpecificationList().queryNodeByReplacingDefines(oldDefinesList, newDefinesList) : null;

        // A new node is always returned, even if no clause changed, so callers that compare by
        // reference, such as the subquery wrappers, treat it as changed.
        return new TableNode(new DefinesListNode(newDefinesList), newProjectionNode, newFromNode, newSearchConditionNode, newSortSpecificationNode, this.getLimit(), this.getOffset());
    }

    @Override
    public BaseTableNode queryNodeClearingDefineList() {
        // Limit and offset are carried over unchanged in this and every other rebuild.
        return new TableNode(new DefinesListNode(new ArrayList<DefineNode>()), this.getProjection(), this.getFrom(), this.getSearchCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());
    }
}
