/*
 * Holds one equality between two table attributes, filled in during stack evaluation from the two
 * attribute entries on top of the stack, then pushed back so CqlJoinConditionNode can gather it.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;

/**
 * attribute1 = attribute2.
 */
public class CqlEqConditionNode extends CqlNode {
    /**
     * Both sides stay null until evaluate or the setters fill them.
     */
    private CqlTableAttributeNode _attribute1;
    private CqlTableAttributeNode _attribute2;

    public CqlTableAttributeNode setAttribute1(CqlTableAttributeNode value) {
        this._attribute1 = value;
        return value;
    }

    public CqlTableAttributeNode getAttribute1() {
        return this._attribute1;
    }

    public CqlTableAttributeNode setAttribute2(CqlTableAttributeNode value) {
        this._attribute2 = value;
        return value;
    }

    public CqlTableAttributeNode getAttribute2() {
        return this._attribute2;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        // The right-hand attribute was pushed last, so it comes off first.
        setAttribute2((CqlTableAttributeNode) NativeDataLayerUtility.unwrapNull(stack.pop()));
        setAttribute1((CqlTableAttributeNode) NativeDataLayerUtility.unwrapNull(stack.pop()));
        // Pushed wrapped, the way every node result goes on the stack.
        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public CqlEqConditionNode clone() {
        CqlEqConditionNode clon = new CqlEqConditionNode();
        // Each attribute is copied through its own clone, so both must be set before cloning.
        clon.setAttribute1(getAttribute1().clone());
        clon.setAttribute2(getAttribute2().clone());
        return clon;
    }
}
