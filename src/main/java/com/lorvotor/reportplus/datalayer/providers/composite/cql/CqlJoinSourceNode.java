/*
 * Rebuilt during stack evaluation from the join nodes on top of the stack and the source beneath
 * them, then pushed back; CqlComponentFinder later walks its source and joins recursively.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A source followed by the joins applied to it, in order. As a single source it stands in
 * parentheses.
 */
public class CqlJoinSourceNode extends CqlSingleSourceNode {
    private CqlSingleSourceNode _source;
    private ArrayList<CqlJoinNode> _joins;

    public CqlSingleSourceNode setSource(CqlSingleSourceNode value) {
        this._source = value;
        return value;
    }

    public CqlSingleSourceNode getSource() {
        return this._source;
    }

    public ArrayList<CqlJoinNode> setJoins(ArrayList<CqlJoinNode> value) {
        this._joins = value;
        return value;
    }

    public ArrayList<CqlJoinNode> getJoins() {
        return this._joins;
    }

    public static CqlJoinSourceNode create() {
        CqlJoinSourceNode node = new CqlJoinSourceNode();
        node.setJoins(new ArrayList<CqlJoinNode>());
        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        // A fresh list, so evaluating the node again keeps no joins from an earlier run.
        setJoins(new ArrayList<CqlJoinNode>());

        // The joins are on top, last-first; the source is the entry below them.
        Object item = NativeDataLayerUtility.unwrapNull(stack.pop());
        // The first non-join entry is not pushed back, unlike in CqlJoinConditionNode, but taken
        // as the source.
        while (item instanceof CqlJoinNode) {
            getJoins().add((CqlJoinNode) item);
            item = NativeDataLayerUtility.unwrapNull(stack.pop());
        }
        setSource((CqlSingleSourceNode) item);

        // Joins pushed as J1, J2 come off as J2, J1; reversing restores J1, J2.
        reverseList(getJoins());

        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public boolean isAtom() {
        return false;
    }

    @Override
    public CqlSingleSourceNode clone() {
        // create supplies the empty list the copied joins go into; the source must be set, as its
        // clone is called directly.
        CqlJoinSourceNode clon = CqlJoinSourceNode.create();
        clon.setSource(getSource().clone());
        for (int i = 0; i < getJoins().size(); i++) {
            clon.getJoins().add(getJoins().get(i).clone());
        }
        return clon;
    }
}
