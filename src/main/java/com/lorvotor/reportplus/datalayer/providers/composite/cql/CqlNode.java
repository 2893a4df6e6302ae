/*
 * Base for every CQL tree node, where evaluate works on a stack shared by all nodes and two
 * helpers serve the subclasses that collect a run of entries.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;

public abstract class CqlNode {
    public abstract void evaluate(CqlEvaluationContext context, ArrayDeque stack);

    /**
     * This reverses the list in place and recursively: it drops the head, reverses the rest and
     * appends the head, so [a,b,c] gives [c,b,a].
     */
    protected ArrayList reverseList(ArrayList list) {
        if (list.size() > 1) {
            Object item = list.get(0);
            list.remove(0);

            reverseList(list);

            list.add(item);
        }

        return list;
    }

    /**
     * Returns null on an empty stack, which ends the collecting loops; the popped entry is
     * returned as popped.
     */
    protected Object popWrapedObject(ArrayDeque stack) {
        if (!NativeDataLayerUtility.isEmptyStack(stack)) {
            return stack.pop();
        }

        return null;
    }
}
