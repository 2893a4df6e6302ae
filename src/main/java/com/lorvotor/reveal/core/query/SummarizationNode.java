/*
 * Query table node that adds a post-summarization condition to the clauses held by BaseTableNode,
 * and it is rebuilt rather than changed. Replacing a child copies every clause except the one
 * replaced. Rewriting defines rewrites the projection, from, search condition, sort list and
 * post-summarization condition, then uses the new defines as its defines list. Clearing the
 * defines keeps all clauses but swaps in an empty defines list, which the subquery wrappers use
 * after a rewrite.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class SummarizationNode extends BaseTableNode {
    /**
     * Held separately from the inherited search condition, and passed through every rebuild in its
     * own constructor slot.
     */
    private ExpressionNode _postSummarizationCondition;
    private ExpressionNode setPostSummarizationCondition(ExpressionNode value) { return _postSummarizationCondition = value; }
    public ExpressionNode getPostSummarizationCondition() { return _postSummarizationCondition; }

    public SummarizationNode
    (
        DefinesListNode definesList, ProjectionNode projection, FromNode from, ExpressionNode searchCondition,
        ExpressionNode postSummarizationCondition, SortSpecificationListNode sortSpecificationList, Number limit, Number offset
    ) {
        super(definesList, projection, from, searchCondition, sortSpecificationList, limit, offset);
        this.setPostSummarizationCondition(postSummarizationCondition);
    }

    @Override
    protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) 
    {
        // Slots are checked by reference in this order, so when one instance fills more than one
        // slot, only the first matching slot is replaced. Limit and offset are never replacement
        // targets and are carried over as they are.
        if (this.getDefinesList() == oldNode)
            return new SummarizationNode((DefinesListNode) newNode, this.getProjection(), this.getFrom(), this.getSearchCondition(), this.getPostSummarizationCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getProjection() == oldNode)
            return new SummarizationNode(this.getDefinesList(), (ProjectionNode) newNode, this.getFrom(), this.getSearchCondition(), this.getPostSummarizationCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getFrom() == oldNode)
            return new SummarizationNode(this.getDefinesList(), this.getProjection(), (FromNode) newNode, this.getSearchCondition(), this.getPostSummarizationCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getSearchCondition() == oldNode)
            return new SummarizationNode(this.getDefinesList(), this.getProjection(), this.getFrom(), (ExpressionNode) newNode, this.getPostSummarizationCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getPostSummarizationCondition() == oldNode)
            return new SummarizationNode(this.getDefinesList(), this.getProjection(), this.getFrom(), this.getSearchCondition(), (ExpressionNode) newNode, this.getSortSpecificationList(), this.getLimit(), this.getOffset());

        if (this.getSortSpecificationList() == oldNode)
            return new SummarizationNode(this.getDefinesList(), this.getProjection(), this.getFrom(), this.getSearchCondition(), this.getPostSummarizationCondition(), (SortSpecificationListNode) newNode, this.getLimit(), this.getOffset());

        throw new RuntimeException("Invalid replacement element");
    }

    @Override
    public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList) 
    {
        ProjectionNode newProjectionNode = (ProjectionNode)this.getProjection().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
        FromNode newFromNode = (FromNode)this.getFrom().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
        // A missing search condition stays null in the rebuilt node.
        ExpressionNode newSearchConditionNode = this.getSearchCondition() != null ? (ExpressionNode)this.getSearchCondition().queryNodeByReplacingDefines(oldDefinesList, newDefinesList) : null;
        SortSpecificationListNode newSortSpecificationNode = (SortSpecificationListNode)this.getSortSpecificationList().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
        ExpressionNode newPostSummarizationConditionNode = (ExpressionNode)this.getPostSummarizationCondition().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

        // Unlike the sort and subquery nodes, this always returns a new node even when no clause
        // changed. Its defines list is built from newDefinesList, so rewriting with old [d1] and
        // new [d2] yields a node whose defines list is built from [d2].
        return new SummarizationNode(new DefinesListNode(newDefinesList), newProjectionNode, newFromNode, newSearchConditionNode, newPostSummarizationConditionNode, newSortSpecificationNode, this.getLimit(), this.getOffset());             
    }

    @Override
    public BaseTableNode queryNodeClearingDefineList() {
        // A fresh empty list backs the defines, while every other clause is reused by reference.
        return new SummarizationNode(new DefinesListNode(new ArrayList<DefineNode>()), this.getProjection(), this.getFrom(), this.getSearchCondition(), this.getPostSummarizationCondition(), this.getSortSpecificationList(), this.getLimit(), this.getOffset());
    }
}
