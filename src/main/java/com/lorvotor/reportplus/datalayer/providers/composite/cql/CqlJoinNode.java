package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;

/**
 * One join of a join source: its type, the source joined and the ON condition.
 */
public class CqlJoinNode extends CqlNode {
    private CqlJoinType _type;
    private CqlSingleSourceNode _source;
    private CqlJoinConditionNode _joinCondition;

    public CqlJoinType setType(CqlJoinType value) {
        this._type = value;
        return value;
    }

    public CqlJoinType getType() {
        return this._type;
    }

    public CqlSingleSourceNode setSource(CqlSingleSourceNode value) {
        this._source = value;
        return value;
    }

    public CqlSingleSourceNode getSource() {
        return this._source;
    }

    public CqlJoinConditionNode setJoinCondition(CqlJoinConditionNode value) {
        this._joinCondition = value;
        return value;
    }

    public CqlJoinConditionNode getJoinCondition() {
        return this._joinCondition;
    }

    /**
     * A join of the table with the given alias, with an empty condition list to fill.
     */
    public static CqlJoinNode create(String tableAlias, CqlJoinType type) {
        CqlJoinNode node = new CqlJoinNode();
        node.setSource(CqlTableAliasNode.create(tableAlias));
        node.setType(type);
        node.setJoinCondition(CqlJoinConditionNode.create());
        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        // Pushed in the order operator, source, condition, so they come off in reverse.
        setJoinCondition((CqlJoinConditionNode) NativeDataLayerUtility.unwrapNull(stack.pop()));
        setSource((CqlSingleSourceNode) NativeDataLayerUtility.unwrapNull(stack.pop()));
        setType(((CqlJoinOpNode) NativeDataLayerUtility.unwrapNull(stack.pop())).getJoinOpType());
        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public CqlJoinNode clone() {
        CqlJoinNode clon = new CqlJoinNode();
        clon.setType(getType());
        clon.setSource(getSource().clone());
        clon.setJoinCondition(getJoinCondition().clone());
        return clon;
    }
}
