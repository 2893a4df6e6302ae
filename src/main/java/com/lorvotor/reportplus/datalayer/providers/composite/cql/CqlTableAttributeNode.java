/*
 * Refers to one attribute of a table alias. Evaluate pops the CqlTableAliasNode pushed by its
 * child and pushes itself for the enclosing alias node to pop, and clone copies both the alias
 * node and the attribute name.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;

public class CqlTableAttributeNode extends CqlNode {
    private CqlTableAliasNode _tableAlias;
    /**
     * From the native visitor, the attribute name arrives without its first and last character.
     */
    private String _attribute;

    public CqlTableAliasNode setTableAlias(CqlTableAliasNode value) {
        this._tableAlias = value;
        return value;
    }

    public CqlTableAliasNode getTableAlias() {
        return this._tableAlias;
    }

    public String setAttribute(String value) {
        this._attribute = value;
        return value;
    }

    public String getAttribute() {
        return this._attribute;
    }

    /**
     * Builds the node with its own new CqlTableAliasNode, without using the stack.
     */
    public static CqlTableAttributeNode create(String tblAlias, String attr) {
        CqlTableAttributeNode node = new CqlTableAttributeNode();
        node.setTableAlias(CqlTableAliasNode.create(tblAlias));
        node.setAttribute(attr);

        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        setTableAlias((CqlTableAliasNode) NativeDataLayerUtility.unwrapNull(stack.pop()));
        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public CqlTableAttributeNode clone() {
        CqlTableAttributeNode clon = new CqlTableAttributeNode();
        // Requires a table alias; the cast is needed because CqlTableAliasNode.clone is declared
        // to return CqlSingleSourceNode.
        clon.setTableAlias((CqlTableAliasNode) getTableAlias().clone());
        clon.setAttribute(getAttribute());

        return clon;
    }
}
