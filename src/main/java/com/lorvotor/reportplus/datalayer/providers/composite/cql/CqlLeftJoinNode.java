package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;

public class CqlLeftJoinNode extends CqlJoinOpNode {

    public CqlLeftJoinNode() {

    }

    /**
     * Pops nothing and pushes itself as a marker for a later node to consume.
     */
    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public CqlJoinType getJoinOpType() {
        return CqlJoinType.LEFT_JOIN;
    }
}
