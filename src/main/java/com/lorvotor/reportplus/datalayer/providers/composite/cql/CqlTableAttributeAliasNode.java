/*
 * A projected column: an output alias plus the table attribute it reads. During evaluate it takes
 * the CqlTableAttributeNode that its child pushed and pushes itself for CqlProjectionNode to
 * collect, while create builds the same shape directly from three strings.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayDeque;

public class CqlTableAttributeAliasNode extends CqlNode {
    /**
     * From the native visitor, this alias arrives with the first and last character of the
     * attribute text removed.
     */
    private String _attributeAlias;
    private CqlTableAttributeNode _tableAttribute;

    public String setAttributeAlias(String value) {
        this._attributeAlias = value;
        return value;
    }

    public String getAttributeAlias() {
        return this._attributeAlias;
    }

    public CqlTableAttributeNode setTableAttribute(CqlTableAttributeNode value) {
        this._tableAttribute = value;
        return value;
    }

    public CqlTableAttributeNode getTableAttribute() {
        return this._tableAttribute;
    }

    public static CqlTableAttributeAliasNode create(String attrAlias, String tableAlias, String attribute) {
        CqlTableAttributeAliasNode node = new CqlTableAttributeAliasNode();
        node.setTableAttribute(new CqlTableAttributeNode());
        node.getTableAttribute().setTableAlias(new CqlTableAliasNode());
        node.getTableAttribute().getTableAlias().setAlias(tableAlias);
        node.getTableAttribute().setAttribute(attribute);
        node.setAttributeAlias(attrAlias);

        return node;
    }

    @Override
    public void evaluate(CqlEvaluationContext context, ArrayDeque stack) {
        // The alias was already set when the delegate created the node, so only the table
        // attribute comes from the stack.
        setTableAttribute((CqlTableAttributeNode) NativeDataLayerUtility.unwrapNull(stack.pop()));
        stack.push(NativeDataLayerUtility.wrapNull(this));
    }

    @Override
    public CqlTableAttributeAliasNode clone() {
        CqlTableAttributeAliasNode clon = new CqlTableAttributeAliasNode();
        clon.setAttributeAlias(getAttributeAlias());
        // This is a deep copy, so the table attribute must be non-null.
        clon.setTableAttribute(getTableAttribute().clone());

        return clon;
    }
}
