package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The ON part of a join: equality conditions joined by AND.
 */
public class CqlJoinConditionNode extends CqlNode {
    private ArrayList<CqlEqConditionNode> _eqConditions;

    public ArrayList<CqlEqConditionNode> setEqConditions(ArrayList<CqlEqConditionNode> value) {
        this._eqConditions = value;
        return value;
    }

    public ArrayList<CqlEqConditionNode> getEqConditions() {
        return this._eqConditions;
    }

    public static CqlJoinConditionNode create() {
        CqlJoinConditionNode node = new CqlJoinConditionNode();
        node.setEqConditions(new ArrayList<CqlEqConditionNode>());
        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        setEqConditions(new ArrayList<CqlEqConditionNode>());

        // Takes the run of conditions on top of the stack, which come off last-first.
        Object obj = popWrapedObject(stack);
        while (obj != null) {
            Object item = NativeDataLayerUtility.unwrapNull(obj);
            if (item instanceof CqlEqConditionNode) {
                getEqConditions().add((CqlEqConditionNode) item);
                obj = popWrapedObject(stack);
            } else
                break;
        }

        // The first entry that is not a condition belongs to another node.
        if (obj != null)
            stack.push(obj);

        reverseList(getEqConditions());

        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public CqlJoinConditionNode clone() {
        CqlJoinConditionNode clon = CqlJoinConditionNode.create();
        for (int i = 0; i < getEqConditions().size(); i++) {
            clon.getEqConditions().add(getEqConditions().get(i).clone());
        }
        return clon;
    }
}
