/*
 * Builds one SQL query text by appending to a shared builder as the blending engine calls each
 * step in turn. The steps run in this order: SELECT list, FROM main table, computing join
 * expressions, then for each joined table a LEFT JOIN header, its equality conditions and a
 * closing step that writes the ON clause; getQuery returns the result. The main table is always
 * aliased with mainTableAlias. That alias is used to qualify selected fields and to resolve
 * ON-clause references. Join conditions look up calculated fields in the map built by
 * processExpressions, so that step must run before any condition is added.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataBlendingModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.blending.IServerSideProcessingDelegate;

import java.util.ArrayList;
import java.util.HashMap;

public class SqlBaseProviderServerSideProcessingDelegate implements IServerSideProcessingDelegate
{
    /**
     * Passed on to the provider when dataset metadata is built for the join expressions.
     */
    private IDataLayerContext dataLayerContext;
    private SqlBaseProvider sqlBaseProvider;
    private StringBuilder query;
    private String mainTableAlias = "MainTable";
    /**
     * Maps a calculated field name to its SQL expression. It is filled by processExpressions and
     * read for every join condition, so it must be set before processJoinCondition runs.
     */
    private HashMap expressionsForJoin;
    /**
     * Holds the "left = right" strings for the current join. processJoinTable replaces it with a
     * fresh list and processEndJoinTable writes it out.
     */
    private ArrayList joinConstraints;


    public SqlBaseProviderServerSideProcessingDelegate(IDataLayerContext dataLayerContext, SqlBaseProvider sqlBaseProvider)
    {
        this.dataLayerContext = dataLayerContext;
        this.sqlBaseProvider = sqlBaseProvider;
        query = new StringBuilder();
    }


    @Override
    public String getQuery()
    {
        return NativeDataLayerUtility.getStringFromBuilder(this.query);
    }


    @Override
    public void processSelectedFields(ArrayList<Field> fields)
    {
        // Each field becomes "<qualified reference> AS <safe name>" and the pieces are joined with
        // ", ". For example, fields a and b give "SELECT r(a) AS a, r(b) AS b". An empty list
        // leaves only "SELECT ".
        this.query.append("SELECT ");
        ArrayList fieldsToQuery = new ArrayList();
        for (Field field : fields)
        {
            String fieldStmt = sqlBaseProvider.qualifiedFieldReference(field, mainTableAlias) + " AS " + sqlBaseProvider.getSafeIdentifier(field.getFieldName());
            fieldsToQuery.add(fieldStmt);
        }

        this.query.append(ArrayUtility.join(fieldsToQuery, ", "));
    }


    @Override
    public boolean processMainTable(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, DataLayerErrorBlock errorHandler)
    {
        this.query.append(" FROM ");

        // The "true" argument and the table-or-subquery choice are handled by the provider. This
        // method only adds the fixed alias and always reports success.
        this.query.append(" " + sqlBaseProvider.getTableNameOrSubQuery(dataSource, dataSourceItem, true) + " AS " + mainTableAlias);

        return true;
    }


    @Override
    public boolean processExpressions(ArrayList<Field> calculatedFieldsInJoin, ArrayList<Field> sortedCalcFields, ArrayList<Field> allFields, HashMap variables, DataLayerErrorBlock errorHandler)
    {
        expressionsForJoin = expressionsForJoin(dataLayerContext, "DoesNotMatter", calculatedFieldsInJoin, sortedCalcFields, allFields, mainTableAlias, variables, errorHandler);

        // A null map means metadata could not be built, and the engine is told the step failed.
        return expressionsForJoin != null;
    }


    private HashMap expressionsForJoin(IDataLayerContext context, String tableNameOrSubQuery, ArrayList<Field> calculatedFieldsInJoin, ArrayList<Field> sortedCalcFields, ArrayList<Field> allFields, String mainTableAlias, HashMap variables, DataLayerErrorBlock errorHandler)
    {
        DatasetMetadata dsm = sqlBaseProvider.datasetMetadata(context, calculatedFieldsInJoin, sortedCalcFields,
                                                              new JoinExpressionFieldReferenceProducer(allFields, mainTableAlias, sqlBaseProvider), errorHandler, tableNameOrSubQuery,
                                                              variables);
        if (dsm == null)
        {
            return null;
        }

        HashMap result = new HashMap();
        // Only fields that carry an expression are kept. Plain columns are left out so that
        // createJoinEqualityOperandExpression falls back to a direct column reference for them.
        for (Object name : dsm.getFields())
        {
            DatasetField dsf = (DatasetField) name;

            if (dsf.getExpression() == null)
            {
                continue;
            }

            result.put(dsf.getName(), dsf.getExpression());
        }

        return result;
    }


    @Override
    public boolean processJoinTable(BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, String alias, DataLayerErrorBlock errorHandler)
    {
        // Writes the join header up to "ON ". The conditions are appended later by
        // processEndJoinTable, so every join must be closed by that call before the next one
        // starts.
        this.query.append(" LEFT JOIN " + sqlBaseProvider.getTableNameOrSubQuery(dataSource, dataSourceItem, true) + " AS " + alias + " ON ");
        this.joinConstraints = new ArrayList();

        return true;
    }


    @Override
    public void processJoinCondition(String leftFieldName, String rightFieldName)
    {
        // Both sides are resolved the same way. A calculated field becomes its expression and any
        // other field becomes an alias-qualified column.
        this.joinConstraints.add(createJoinEqualityOperandExpression(leftFieldName, mainTableAlias, expressionsForJoin) + " = " + createJoinEqualityOperandExpression(rightFieldName, mainTableAlias, expressionsForJoin));
    }


    private String createJoinEqualityOperandExpression(String joinConditionField, String mainTableAlias, HashMap expressionsForJoin)
    {
        // Brackets are removed first so the name matches the keys stored in expressionsForJoin.
        String fieldName = DataBlendingModelUtils.removeBrackets(joinConditionField);
        String expression = (String) expressionsForJoin.get(fieldName);

        if (expression == null)
        {
            return onClauseFieldReference(joinConditionField, mainTableAlias);
        }

        return expression;
    }


    private String onClauseFieldReference(String joinConditionField, String mainTableAlias)
    {
        return sqlBaseProvider.qualifiedFieldReference(DataBlendingModelUtils.tableAliasFromJoinConditionField(joinConditionField, mainTableAlias), DataBlendingModelUtils.attributeFromJoinConditionField(joinConditionField));
    }


    @Override
    public void processEndJoinTable()
    {
        // Two conditions "x = y" and "z = w" become "x = y AND z = w". With no conditions, nothing
        // follows "ON ".
        this.query.append(ArrayUtility.join(this.joinConstraints, " AND "));
    }
}
