/*
 * Groups a projection, a join source and an optional where node into one select core. Evaluate
 * links the first two from the stack, and clone copies all three deeply.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;

public class CqlSelectCoreNode extends CqlNode {
    private CqlProjectionNode _projection;
    private CqlJoinSourceNode _source;
    private CqlWhereNode _where;

    public CqlProjectionNode setProjection(CqlProjectionNode value) {
        this._projection = value;
        return value;
    }

    public CqlProjectionNode getProjection() {
        return this._projection;
    }

    public CqlJoinSourceNode setSource(CqlJoinSourceNode value) {
        this._source = value;
        return value;
    }

    public CqlJoinSourceNode getSource() {
        return this._source;
    }

    public CqlWhereNode setWhere(CqlWhereNode value) {
        this._where = value;
        return value;
    }

    public CqlWhereNode getWhere() {
        return this._where;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        // The source is popped before the projection because the source was pushed later; the
        // where node is never taken from the stack.
        this.setSource((CqlJoinSourceNode) NativeDataLayerUtility.unwrapNull(stack.pop()));
        this.setProjection((CqlProjectionNode) NativeDataLayerUtility.unwrapNull(stack.pop()));

        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public CqlSelectCoreNode clone() {
        CqlSelectCoreNode clon = new CqlSelectCoreNode();
        // Projection and source must be set, since both are cloned without a null check, while
        // where is copied only when present.
        clon.setProjection(getProjection().clone());
        clon.setSource((CqlJoinSourceNode) getSource().clone());

        if (getWhere() != null)
            clon.setWhere(getWhere().clone());

        return clon;
    }
}
