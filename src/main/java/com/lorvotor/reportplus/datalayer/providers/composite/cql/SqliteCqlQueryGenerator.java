/*
 * Produces SQLite query text from CQL trees. Statements are first rewritten by
 * SqliteCqlPreprocessor so that they contain no full outer or right joins, and the resulting cores
 * are combined with UNION ALL.
 */
package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

public class SqliteCqlQueryGenerator extends BaseCqlQueryGenerator { 
    public SqliteCqlQueryGenerator() {
        // UNION ALL keeps duplicate rows, so rows that repeat in the cores of a split full outer
        // join are not merged away.
        this.unionText = " UNION ALL ";
    }

    @Override
    public CqlSelectStatementNode cqlPreprocess(CqlSelectStatementNode node) {
        return SqliteCqlPreprocessor.preprocess(node);
    }

    @Override
    protected String buildTableAttributeAlias(String table, String attribute, String attributeAlias) {
        StringBuilder result = new StringBuilder();
        result.append(table);
        result.append(".[");
        result.append(attribute);
        result.append("] as [");
        result.append(attributeAlias);
        result.append("]");
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    @Override
    protected String buildTableAttribute(String table, String attribute) {
        StringBuilder result = new StringBuilder();
        result.append(table);
        result.append(".[");
        result.append(attribute);
        result.append("]");
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    @Override
    protected String buildCondition(String table1, String attribute1, String table2, String attribute2) {
        StringBuilder result = new StringBuilder();
        result.append(table1);
        result.append(".[");
        result.append(attribute1);
        result.append("] = ");
        result.append(table2);
        result.append(".[");
        result.append(attribute2);
        result.append("]");

        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    @Override
    protected String visitCqlTableAlias(CqlTableAliasNode node) {
        StringBuilder result = new StringBuilder();
        result.append(node.getAlias());
        result.append(".dataset as ");
        result.append(node.getAlias());
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }   
}
