package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Runs the post-order node list of a parsed CQL statement over a stack; each node pops its
 * operands and pushes itself. What remains on top is the statement node.
 */
public class CqlEvaluator {
    private CqlEvaluationContext evaluationContext;
    private ArrayList nodes;

    public CqlEvaluator(CqlEvaluationContext evalContext, ArrayList nodes) {
        this.evaluationContext = evalContext;
        this.nodes = nodes;
    }

    public Object evaluate() {
        ArrayDeque stack = new ArrayDeque();

        for (int i = 0; i < nodes.size(); i++) {
            ((CqlNode) nodes.get(i)).evaluate(this.evaluationContext, stack);
        }

        return NativeDataLayerUtility.isNull(stack.peek()) ? null : stack.pop();
    }
}
