/*
 * Describes one ordering term: a sort key expression with a descending flag and a collation. It
 * rebuilds itself with the same direction and collation whenever its key is replaced or rewritten.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class SortSpecificationNode extends QueryNode 
{
    private ExpressionNode _sortKey;
    private ExpressionNode setSortKey(ExpressionNode value) { return _sortKey = value; }
    public ExpressionNode getSortKey() { return _sortKey; }

    private boolean _isDescending;
    private boolean setIsDescending(boolean value) { return _isDescending = value; }
    public boolean getIsDescending() { return _isDescending; }

    /**
     * The only constructor always overwrites this default, so a null passed there leaves the
     * collation null.
     */
    private CollationType _collation = CollationType.__DEFAULT;
    private CollationType setCollation(CollationType value) { return _collation = value; }
    public CollationType getCollation() { return _collation; }

    public SortSpecificationNode (ExpressionNode sortKey, boolean isDescending, CollationType collation) {
        this.setSortKey(sortKey);
        this.setIsDescending(isDescending);
        this.setCollation(collation);
    }

    /* override */ protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
        // The sort key is the only replaceable child, matched by reference.
        if (this.getSortKey() != oldNode)
            throw new RuntimeException("Invalid replacement element");

        return new SortSpecificationNode((ExpressionNode) newNode, this.getIsDescending(), this.getCollation());
    }

    /* override */ public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)  {
        // Do replacement of defines recursively
        ExpressionNode newSortKey = (ExpressionNode)this.getSortKey().queryNodeByReplacingDefines(oldDefinesList, newDefinesList);

        // Returns this node when the key's define rewrite changed nothing, so unchanged subtrees
        // stay shared.
        return newSortKey == this.getSortKey() ? this : new SortSpecificationNode(newSortKey, this.getIsDescending(), this.getCollation());
    }
}
