/*
 * Holds a select core's projected columns as CqlTableAttributeAliasNode entries. Evaluate collects
 * them from the shared stack, and alias lookup and clone read them afterwards.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class CqlProjectionNode extends CqlNode {
    private ArrayList _columns;

    public ArrayList setColumns(ArrayList value) {
        this._columns = value;
        return value;
    }

    public ArrayList getColumns() {
        return this._columns;
    }

    public static CqlProjectionNode create() {
        CqlProjectionNode node = new CqlProjectionNode();
        node.setColumns(new ArrayList<CqlTableAttributeAliasNode>());

        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        // A fresh list keeps a repeated evaluate from holding columns of an earlier run.
        setColumns(new ArrayList<CqlTableAttributeAliasNode>());

        Object obj = NativeDataLayerUtility.unwrapNull(stack.pop());
        // Pops consecutive column nodes; an entry of another type breaks the loop, and an empty
        // stack ends it with null.
        while (obj != null) {
            if (obj instanceof CqlTableAttributeAliasNode) {
                getColumns().add((CqlTableAttributeAliasNode) obj);
                obj = popWrapedObject(stack);
            } else
                break;
        }

        // The non-column entry goes back so the node that pushed it can still pop it.
        if (obj != null)
            stack.push(NativeDataLayerUtility.wrapNull(obj));

        // Columns come off the stack last-first: pushed A, B, C pop as C, B, A, and reversing
        // restores A, B, C.
        reverseList(getColumns());

        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    /**
     * A linear scan that calls equals on each column's alias, so every column needs a non-null
     * alias.
     */
    public boolean containsProjectionWithAlias(String alias) {
        for (int i = 0; i < getColumns().size(); i++) {
            CqlTableAttributeAliasNode taa = (CqlTableAttributeAliasNode) getColumns().get(i);
            if (taa.getAttributeAlias().equals(alias))
                return true;
        }

        return false;
    }

    @Override
    public CqlProjectionNode clone() {
        CqlProjectionNode clon = new CqlProjectionNode();
        clon.setColumns(new ArrayList<CqlTableAttributeAliasNode>());
        for (int i = 0; i < getColumns().size(); i++) {
            CqlTableAttributeAliasNode col = (CqlTableAttributeAliasNode) getColumns().get(i);
            clon.getColumns().add(col.clone());
        }

        return clon;
    }
}
