/*
 * Holds an ordered list of sort specifications as an unchanging query node. Both replacement
 * methods build a new list and a new node and leave the stored list untouched. The define rewrite
 * returns this same node when no element changed.
 */
package com.lorvotor.reveal.core.query;

import java.util.ArrayList;

public class SortSpecificationListNode extends QueryNode {
private ArrayList<SortSpecificationNode> _sortSpecificationList;
    private ArrayList<SortSpecificationNode> setSortSpecificationList (ArrayList<SortSpecificationNode> value) { return _sortSpecificationList = value; }
    public ArrayList<SortSpecificationNode> getSortSpecificationList () { return _sortSpecificationList; }

    public SortSpecificationListNode (ArrayList<SortSpecificationNode> sortSpecificationList) {
        this.setSortSpecificationList(sortSpecificationList);
    }

    /* override */ protected QueryNode queryNodeByReplacing(QueryNode oldNode, QueryNode newNode) {
        // The first element that is the same instance as oldNode is swapped, so with duplicates
        // only the earliest one is replaced; an empty list falls straight through to the
        // exception.
        for (int i = 0; i < this.getSortSpecificationList().size(); i++) {
            SortSpecificationNode field = this.getSortSpecificationList().get(i);
            if (field == oldNode) {
                // Copying, removing at i and inserting at i keeps the order. For example, [a, b,
                // c] with b replaced by x gives [a, x, c], while the stored list stays [a, b, c].
                ArrayList<SortSpecificationNode> newSortSpecList = new ArrayList<SortSpecificationNode>();
                newSortSpecList.addAll(this.getSortSpecificationList());
                newSortSpecList.remove(i);
                newSortSpecList.add(i,(SortSpecificationNode) newNode);
                return new SortSpecificationListNode(newSortSpecList);
            }
        }

        throw new RuntimeException("Invalid replacement element");
    }

    /* override */ public QueryNode queryNodeByReplacingDefines(ArrayList<DefineNode> oldDefinesList, ArrayList<DefineNode> newDefinesList)  {
        boolean changed = false;

        ArrayList<SortSpecificationNode> newSortSpecList = new ArrayList<SortSpecificationNode>();
        for (int i = 0; i < this.getSortSpecificationList().size(); i++) {
            SortSpecificationNode sortSpec = this.getSortSpecificationList().get(i);

            // Do replacement of defines recursively
            SortSpecificationNode newSortSpec = (SortSpecificationNode) sortSpec.queryNodeByReplacingDefines(oldDefinesList, newDefinesList);
            newSortSpecList.add(newSortSpec);

            // Change is detected by reference, so if every child returns itself, this node is
            // reused.
            if (newSortSpec != sortSpec)
                changed = true;
        }

        return changed ? new SortSpecificationListNode(newSortSpecList) : this;
    }
}
