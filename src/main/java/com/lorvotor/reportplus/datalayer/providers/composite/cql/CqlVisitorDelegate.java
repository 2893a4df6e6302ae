/*
 * Builds one CQL node for each grammar rule the native visitor reaches, appends it to the node
 * list from VisitorDelegateBase and returns it. The native visitor visits children before calling
 * in, so the list ends in post-order, with children before their parent; this matches evaluate,
 * where a node pops what its children pushed. Methods taking a string store only that text, and
 * links between nodes are filled in later by evaluate, not here.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.engine.expressions.VisitorDelegateBase;

public class CqlVisitorDelegate extends VisitorDelegateBase {

    public CqlVisitorDelegate() {

    }

    public CqlNode visitProjection() {
        CqlProjectionNode node = new CqlProjectionNode();

        return this.addNode(node);
    }

    public CqlNode visitSelectCore() {
        CqlSelectCoreNode node = new CqlSelectCoreNode();

        return this.addNode(node);
    }

    public CqlNode visitJoinSource() {
        CqlJoinSourceNode node = new CqlJoinSourceNode();

        return this.addNode(node);
    }

    public CqlNode visitJoin() {
        CqlJoinNode node = new CqlJoinNode();

        return this.addNode(node);
    }

    public CqlNode visitSelectStatement() {
        CqlSelectStatementNode node = new CqlSelectStatementNode();
        return this.addNode(node);
    }

    /**
     * tableAlias is the full text of the alias rule, unlike attribute names, which arrive with
     * their first and last character removed.
     */
    public CqlNode visitTableAlias(String tableAlias) {
        CqlTableAliasNode node = new CqlTableAliasNode();
        node.setAlias(tableAlias);

        return this.addNode(node);
    }

    public CqlNode visitTableAttribute(String attribute) {
        CqlTableAttributeNode node = new CqlTableAttributeNode();
        node.setAttribute(attribute);

        return this.addNode(node);
    }

    public CqlNode visitTableAttributeAlias(String attributeAlias) {
        CqlTableAttributeAliasNode node = new CqlTableAttributeAliasNode();
        node.setAttributeAlias(attributeAlias);

        return this.addNode(node);
    }

    public CqlNode visitJoinConstraint() {
        CqlJoinConditionNode node = new CqlJoinConditionNode();

        return this.addNode(node);
    }

    public CqlNode visitEqCondition() {
        CqlEqConditionNode node = new CqlEqConditionNode();

        return this.addNode(node);
    }

    public CqlNode visitLeftJoin() {
        CqlLeftJoinNode node = new CqlLeftJoinNode();

        return this.addNode(node);
    }

    public CqlNode visitRightJoin() {
        CqlRightJoinNode node = new CqlRightJoinNode();

        return this.addNode(node);
    }

    public CqlNode visitInnerJoin() {
        CqlInnerJoinNode node = new CqlInnerJoinNode();

        return this.addNode(node);
    }

    public CqlNode visitFullOuterJoin() {
        CqlFullOuterJoinNode node = new CqlFullOuterJoinNode();

        return this.addNode(node);
    }

    /**
     * This is the one place where nodes join the shared list, so the order of calls here is the
     * order of the list.
     */
    private CqlNode addNode(CqlNode node) {
        this.getNodes().add(node);
        return node;
    }
}
