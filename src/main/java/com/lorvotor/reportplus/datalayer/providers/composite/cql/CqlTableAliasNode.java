/*
 * Leaf node naming a table alias: evaluate pushes itself without popping, isAtom is always true,
 * and clone copies the alias string into a new node.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;

public class CqlTableAliasNode extends CqlSingleSourceNode {
    private String _alias;

    public String setAlias(String value) {
        this._alias = value;
        return value;
    }

    public String getAlias() {
        return this._alias;
    }

    /**
     * Builds a node outside the stack flow, as CqlTableAttributeNode.create does for its table
     * alias.
     */
    public static CqlTableAliasNode create(String alias) {
        CqlTableAliasNode node = new CqlTableAliasNode();
        node.setAlias(alias);
        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public boolean isAtom() {
        return true;
    }

    @Override
    public CqlSingleSourceNode clone() {
        CqlTableAliasNode clon = new CqlTableAliasNode();
        clon.setAlias(getAlias());
        return clon;
    }
}
