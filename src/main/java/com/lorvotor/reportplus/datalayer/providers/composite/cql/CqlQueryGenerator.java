package com.lorvotor.reportplus.datalayer.providers.composite.cql;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

/**
 * This class can be used to generate SQL text directly from CQL query text.
 */
public class CqlQueryGenerator extends BaseCqlQueryGenerator {

    public CqlQueryGenerator() {
        // UNION drops duplicate rows across the united selects. The surrounding spaces keep it
        // apart from the text around it.
        this.unionText = " UNION ";
    }

    @Override
    public CqlSelectStatementNode cqlPreprocess(CqlSelectStatementNode node) {
        return node;
    }

    @Override
    protected String buildTableAttributeAlias(String table, String attribute, String attributeAlias) {
        // Example query looks like this:
        // table.[attribute] as [attributeAlias]
        StringBuilder result = new StringBuilder();
        // For example, table t1, attribute Name and alias N give t1.[Name] as [N].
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
        // Example query looks like this:
        // table.[attribute]
        StringBuilder result = new StringBuilder();
        result.append(table);
        result.append(".[");
        result.append(attribute);
        result.append("]");
        return NativeDataLayerUtility.getStringFromBuilder(result);
    }

    @Override
    protected String buildCondition(String table1, String attribute1, String table2, String attribute2) {
        // Input parameters:
        // table1 - equals the name or alias of the first table in the table traversal
        // attribute1 - equals the name of the projected attribute of table1 that is used as a table traversal condition
        // table2 - equals the name or alias of the second table in the table traversal
        // attribute2 - equals the name of the projected attribute of table2 that is used as a table traversal condition

        // Output:
        // Example query looks like this:
        // table1.[attribute1] = table2.[attribute2]
        StringBuilder result = new StringBuilder();
        // For example, t1, Id, t2 and RefId give t1.[Id] = t2.[RefId].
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
        return node.getAlias();
    }

}
