/*
 * Turns a CQL select statement tree into query text through a recursive visit: buildQuery lets the
 * dialect preprocess the tree, then writes each union core; each core writes its projection, join
 * source, joins and optional WHERE part. The dialect-specific pieces are the quoting of tables and
 * attributes, the equality conditions and the union separator, and subclasses supply them through
 * the abstract builders and unionText.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

/**
 * Writes a CQL statement tree as query text:
 * SELECT columns FROM source [joins] [WHERE attribute IS NULL AND ...], with the select cores
 * joined by unionText. Subclasses decide how tables, attributes and conditions are written.
 */
public abstract class BaseCqlQueryGenerator {
    /**
     * Written between consecutive select cores. It stays null unless a subclass sets it, and with
     * a single core it is never used.
     */
    protected String unionText;

    /**
     * Lets a dialect rewrite the statement before it is written.
     */
    public abstract CqlSelectStatementNode cqlPreprocess(CqlSelectStatementNode node);

    /**
     * Writes one projected column under its alias.
     */
    protected abstract String buildTableAttributeAlias(String table, String attribute, String attributeAlias);

    protected abstract String buildTableAttribute(String table, String attribute);

    /**
     * Writes one equality between two table attributes; buildQuery joins these with AND.
     */
    protected abstract String buildCondition(String table1, String attribute1, String table2, String attribute2);

    /**
     * The text of a table read in a FROM or JOIN part.
     */
    protected abstract String visitCqlTableAlias(CqlTableAliasNode node);

    /**
     * Works on the preprocessed tree, not the node passed in; a statement with no unions gives an
     * empty string.
     */
    public String buildQuery(CqlSelectStatementNode node) {
        CqlSelectStatementNode statement = cqlPreprocess(node);

        StringBuilder result = new StringBuilder();
        // Two unions give "SELECT ... FROM ..." + unionText + "SELECT ... FROM ...".
        for (int i = 0; i < statement.getUnions().size(); i++) {
            if (i > 0) {
                result.append(unionText);
            }
            result.append(visitCqlSelectCore((CqlSelectCoreNode) statement.getUnions().get(i)));
        }
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    protected String visitCqlSelectCore(CqlSelectCoreNode node) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append(visitCqlProjection(node.getProjection()));
        result.append(" FROM ");
        result.append(visitCqlJoinSource(node.getSource()));
        // The WHERE part is left out both when there is no where node and when its attribute list
        // is empty, so an empty " WHERE " is never written.
        if (node.getWhere() != null && node.getWhere().getIsNullConditionsAttributes().size() > 0) {
            result.append(" WHERE ");
            result.append(visitCqlWhere(node.getWhere()));
        }
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    protected String visitCqlProjection(CqlProjectionNode node) {
        StringBuilder result = new StringBuilder();
        // Columns are separated by ", " in list order; each column must be a
        // CqlTableAttributeAliasNode.
        for (int i = 0; i < node.getColumns().size(); i++) {
            CqlTableAttributeAliasNode column = (CqlTableAttributeAliasNode) node.getColumns().get(i);
            if (i > 0) {
                result.append(", ");
            }
            result.append(buildTableAttributeAlias(column.getTableAttribute().getTableAlias().getAlias(),
                    column.getTableAttribute().getAttribute(), column.getAttributeAlias()));
        }
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    protected String visitCqlJoinSource(CqlJoinSourceNode node) {
        StringBuilder result = new StringBuilder();
        // The first source is followed by every join, each preceded by one space, as in "t1 LEFT
        // JOIN t2 ON ...".
        result.append(visitCqlSingleSource(node.getSource()));
        for (int i = 0; i < node.getJoins().size(); i++) {
            result.append(" ");
            result.append(visitCqlJoin(node.getJoins().get(i)));
        }
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    /**
     * A nested join source is put in parentheses.
     */
    protected String visitCqlSingleSource(CqlSingleSourceNode node) {
        // Parentheses keep a nested join together as a single source; any other source must be a
        // table alias, or the cast throws.
        if (node instanceof CqlJoinSourceNode) {
            return "(" + visitCqlJoinSource((CqlJoinSourceNode) node) + ")";
        }
        return visitCqlTableAlias((CqlTableAliasNode) node);
    }

    protected String visitCqlJoin(CqlJoinNode node) {
        StringBuilder result = new StringBuilder();
        // Produces "<join type> <source> ON <conditions>"; the source may itself be a
        // parenthesised join.
        result.append(getJoinText(node.getType()));
        result.append(" ");
        result.append(visitCqlSingleSource(node.getSource()));
        result.append(" ON ");
        result.append(visitCqlJoinCondition(node.getJoinCondition()));
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    protected String visitCqlJoinCondition(CqlJoinConditionNode node) {
        StringBuilder result = new StringBuilder();
        // All the equality conditions are joined by AND; an empty list writes nothing after ON.
        for (int i = 0; i < node.getEqConditions().size(); i++) {
            CqlEqConditionNode cond = node.getEqConditions().get(i);
            if (i > 0) {
                result.append(" AND ");
            }
            result.append(buildCondition(cond.getAttribute1().getTableAlias().getAlias(), cond.getAttribute1().getAttribute(),
                    cond.getAttribute2().getTableAlias().getAlias(), cond.getAttribute2().getAttribute()));
        }
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    protected String visitCqlWhere(CqlWhereNode node) {
        StringBuilder result = new StringBuilder();
        // Each attribute becomes "<attribute> IS NULL", and these are joined by AND.
        for (int i = 0; i < node.getIsNullConditionsAttributes().size(); i++) {
            CqlTableAttributeNode attr = (CqlTableAttributeNode) node.getIsNullConditionsAttributes().get(i);
            if (i > 0) {
                result.append(" AND ");
            }
            result.append(buildTableAttribute(attr.getTableAlias().getAlias(), attr.getAttribute()));
            result.append(" IS NULL");
        }
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    /**
     * LEFT_JOIN, and any type not listed, gives "LEFT JOIN".
     */
    private static String getJoinText(CqlJoinType type) {
        switch (type) {
        case INNER_JOIN:
            return "INNER JOIN";
        case RIGHT_JOIN:
            return "RIGHT JOIN";
        case FULL_OUTER_JOIN:
            return "FULL OUTER JOIN";
        case LEFT_JOIN:
        default:
            return "LEFT JOIN";
        }
    }
}
