/*
 * Collects every entry left on the shared stack as the unions of one statement, then pushes itself
 * as the only entry.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class CqlSelectStatementNode extends CqlNode {
    private ArrayList _unions;

    public ArrayList setUnions(ArrayList value) {
        this._unions = value;
        return value;
    }

    public ArrayList getUnions() {
        return this._unions;
    }

    public static CqlSelectStatementNode create() {
        CqlSelectStatementNode node = new CqlSelectStatementNode();
        node.setUnions(new ArrayList<CqlSelectCoreNode>());
        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        setUnions(new ArrayList<CqlSelectCoreNode>());

        Object obj = NativeDataLayerUtility.unwrapNull(stack.pop());
        // The loop stops when the stack is empty, since popWrapedObject then returns null, or when
        // the first unwrapped entry is null; entries of any type are added.
        while (obj != null) {
            getUnions().add(obj);
            obj = popWrapedObject(stack);
        }

        reverseList(getUnions());
        stack.push(NativeDataLayerUtility.wrapNull(this));
    }
}
