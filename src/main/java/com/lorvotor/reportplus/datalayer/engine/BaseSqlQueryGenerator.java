/*
 * Abstract SQL query generator for one table and its dataset metadata. Filter, distinct-value,
 * raw-data and summarization queries get their SQL text from a SqlBaseQueryBuilder that the
 * subclass creates in getNewQueryBuilder. That text is wrapped in a SqlQuery together with the
 * result fields and, where the builder supplies them, its parameters. Dataset queries made of node
 * lists become SQL through a BaseSqlDatasetQueryVisitor, which receives the field-reference
 * producer set on this generator when it is created. The producer should therefore be set before
 * any dataset query is generated.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.IQueryGenerator;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.SummarizationQueries;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQuery;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reportplus.datalayer.providers.composite.cql.CqlSelectStatementNode;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseSqlQueryGenerator implements IQueryGenerator
{
    /**
     * The table name and metadata are fixed at construction and passed to each query builder. Raw
     * queries that include row ids are the exception and use a widened copy of the metadata.
     */
    protected String tableName;
    protected DatasetMetadata metadata;

    /**
     * Copied into each dataset query visitor when the visitor is created; it stays null unless
     * set.
     */
    private ISqlFieldReferenceProducer _sqlFieldReferenceProducer;
    public ISqlFieldReferenceProducer setSqlFieldReferenceProducer(ISqlFieldReferenceProducer value) { _sqlFieldReferenceProducer = value; return value; }
    public ISqlFieldReferenceProducer getSqlFieldReferenceProducer() { return _sqlFieldReferenceProducer; }

    /**
     * Untyped map that only getSelectClause passes to the visitor; generateQuery does not use it.
     */
    private HashMap _globalVariables;
    public HashMap setGlobalVariables(HashMap value) { _globalVariables = value; return value; }
    public HashMap getGlobalVariables() { return _globalVariables; }

    public BaseSqlQueryGenerator(String table, DatasetMetadata dsMetadata)
    {
        tableName = table;
        metadata = dsMetadata;
    }

    /**
     * Subclasses create the builder here. The summarization argument is null for every query type
     * except summarization queries. The datasetMetadata argument is not always this.metadata.
     */
    protected abstract SqlBaseQueryBuilder getNewQueryBuilder(String table, ArrayList<Field> fields, IDataLayerContext dataLayerContext, final IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata datasetMetadata);

    protected abstract String getSafeIdentifier(String identifier);

    @Override
    public abstract IQuery generateQuery(IDataLayerContext dataLayerContext, CqlSelectStatementNode prepared, DataLayerErrorBlock errorHandler);

    @Override
    public IQuery generateFiltersQuery(ArrayList<Field> selectedFields, ArrayList<Field> filters, IDataLayerContext dataLayerContext, final IDataLayerRequestContext requestContext)
    {
        SqlBaseQueryBuilder queryBuilder = getNewQueryBuilder(tableName, filters, dataLayerContext, requestContext, null, metadata);
        queryBuilder.setSelectedFields(selectedFields);

        String sql = queryBuilder.getQuery(0);
        return new SqlQuery(sql, queryBuilder.getResultMetadata().getFields(), queryBuilder.getParameters());
    }

    @Override
    public IQuery generateDistinctValuesQuery(String fieldName, DashboardDataType fieldType, ArrayList<String> additionalSelectedFields, boolean keepOriginalOrdering, Number maxRowsToReturn, ArrayList<Field> filters, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, DataLayerErrorBlock errorHandler)
    {
        SqlBaseQueryBuilder queryBuilder = getNewQueryBuilder(tableName, filters, dataLayerContext, requestContext, null, metadata);
        String sql = queryBuilder.getDistinctValuesQuery(fieldName, fieldType, null, additionalSelectedFields, NativeDataLayerUtility.unwrapInt(maxRowsToReturn, 0), false, keepOriginalOrdering);

        // The field is looked up after the SQL has been built, so an unknown name still costs a
        // builder run. It is then reported through errorHandler, and the method returns null.
        DatasetField dsField = metadata.getFieldWithName(fieldName);
        if (dsField == null)
        {
            errorHandler.invoke(new ReportPlusError("Field not found: " + fieldName));
            return null;
        }
        ArrayList<DatasetField> resultFields = new ArrayList<DatasetField>();
        resultFields.add(dsField);

        // Additional names missing from the metadata are skipped, so the result list can be
        // shorter than the select list. For example, with additional fields A and Zzz where only A
        // exists, the result is the main field followed by A.
        if (additionalSelectedFields != null)
        {
            for (String f : additionalSelectedFields)
            {
                DatasetField datasetField = metadata.getFieldWithName(f);
                if (datasetField != null) resultFields.add(datasetField);
            }
        }
        return new SqlQuery(sql, resultFields, queryBuilder.getParameters());
    }

    @Override
    public IQuery generateRawDataQuery(int maxRowsToReturn, boolean includeRowId, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        // With includeRowId, the builder and the result share metadata whose first field is a
        // synthetic _rp_rowid NUMBER column. No filters are applied.
        DatasetMetadata queryMetadata = includeRowId ? getMetadataWithRowId() : metadata;

        SqlBaseQueryBuilder queryBuilder = getNewQueryBuilder(tableName, null, dataLayerContext, requestContext, null, queryMetadata);
        String query = queryBuilder.getQuery(maxRowsToReturn);

        ArrayList<DatasetField> resultFields = queryMetadata.getFields();

        return new SqlQuery(query, resultFields);
    }

    /**
     * Builds new metadata for the same table, with _rp_rowid first and then the original fields in
     * their original order. The generator's own metadata is left unchanged.
     */
    private DatasetMetadata getMetadataWithRowId()
    {
        ArrayList<DatasetField> fields = metadata.getFields();

        DatasetMetadata newMetadata = new DatasetMetadata(metadata.getTableName());
        newMetadata.addField(new DatasetField("_rp_rowid", DashboardDataType.NUMBER));

        for (DatasetField f : fields) newMetadata.addField(f);

        return newMetadata;
    }

    protected BaseSqlDatasetQueryVisitor createDatasetQueryVisitor(IDataLayerContext context, DatasetQuery query)
    {
        return new BaseSqlDatasetQueryVisitor(context);
    }

    private BaseSqlDatasetQueryVisitor createAndSetupDatasetQueryVisitor(IDataLayerContext context, DatasetQuery query)
    {
        BaseSqlDatasetQueryVisitor v = createDatasetQueryVisitor(context, query);
        v.setSqlFieldReferenceProducer(getSqlFieldReferenceProducer());
        return v;
    }

    /**
     * Builds only a select clause from expression nodes. It passes no query and applies the
     * generator's global variables to the visitor.
     */
    public String getSelectClause(IDataLayerContext context, ArrayList expressionNodes, DataLayerErrorBlock errorHandler)
    {
        BaseSqlDatasetQueryVisitor visitor = createAndSetupDatasetQueryVisitor(context, null);
        visitor.setGlobalVariables(this.getGlobalVariables());
        return this.getSqlClause(visitor, expressionNodes, errorHandler);
    }

    @Override
    public IQuery generateQuery(IDataLayerContext context, DatasetQuery query, DataLayerErrorBlock errorHandler)
    {

        BaseSqlDatasetQueryVisitor visitor = createAndSetupDatasetQueryVisitor(context, query);
        String selectClause;
        String whereClause;

        // No select nodes means a row count, for example SELECT COUNT(*) FROM the table. A null
        // clause returned by the visitor is treated as failure and makes the method return null.
        if (query.getSelectNodes() == null) selectClause = "COUNT(*)";
        else
        {
            selectClause = getSqlClause(visitor, query.getSelectNodes(), errorHandler);
            if (selectClause == null) return null;
        }

        // No condition nodes means no WHERE clause. An empty clause string is also dropped by the
        // length check below, while a null one returns null.
        if (query.getConditionNodes() == null) whereClause = null;
        else
        {
            whereClause = getSqlClause(visitor, query.getConditionNodes(), errorHandler);
            if (whereClause == null) return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(selectClause);
        builder.append(" FROM ");
        builder.append(tableName);
        // For example, the select text "a, b" and the condition "x > 1" give SELECT a, b FROM t,
        // then a line break, then WHERE x > 1.
        if (whereClause != null && whereClause.length() > 0)
        {
            builder.append(NativeDataLayerUtility.platformIndependentNewLine());
            builder.append(" WHERE ");
            builder.append(whereClause);
        }

        String sql = NativeDataLayerUtility.getStringFromBuilder(builder);

        // The result fields are taken from the DatasetQuery as given, not produced by the visitor.
        return new SqlQuery(sql, query.getResultFields());
    }

    private String getSqlClause(BaseSqlDatasetQueryVisitor visitor, ArrayList nodes, DataLayerErrorBlock errorHandler)
    {
        return visitor.visitNodeList(nodes, errorHandler);
    }

    /**
     * The default accepts every aggregation. Subclasses can override it to make
     * generateSummarizationQueries return null.
     */
    protected boolean supportsAggregation(DashboardAggregationType aggregation)
    {
        return true;
    }

    /**
     * Calculated value fields are not checked, and the first unsupported aggregation marks the
     * whole spec as unsupported.
     */
    private boolean areAggregationsSupported(SummarizationSpec summarization)
    {
        for (SummarizationValueField valueField : summarization.getValues())
        {
            if (valueField.getIsCalculated()) continue;

            if (!supportsAggregation(valueField.getAggregationType())) return false;
        }
        return true;
    }

    @Override
    public SummarizationQueries generateSummarizationQueries(WidgetContext requestContext, TabularDataSpec spec, ArrayList<Field> filters, boolean forceTotalColumn, IDataLayerContext dataLayerContext)
    {
        SummarizationSpec summarization = spec.getSummarizationSpec();

        // Check if all aggregations are supported by this generator instance
        if (!areAggregationsSupported(summarization))
        {
            // A null return, unlike a result that carries an error, means this generator cannot
            // build the summarization.
            return null;
        }

        // Summarization Query is not yet supported with sortByField
        if (summarization.isSortByFieldUsed()) return null;

        SqlBaseQueryBuilder queryBuilder = getNewQueryBuilder(tableName, filters, dataLayerContext, requestContext, summarization, metadata);
        String sql = queryBuilder.getQuery(0);

        SummarizationQueries result = new SummarizationQueries();
	    // The builder's error is checked after getQuery. If there is one, the result carries only
	    // that error and no queries.
	    if (queryBuilder.getLastError() != null)
	    {
		    result.setError(queryBuilder.getLastError());
		    return result;
	    }
        result.setSummarizationQuery(new SqlQuery(sql, queryBuilder.getResultMetadata().getFields(), queryBuilder.getParameters()));

        if (summarization.getValues().size() > 0)
        {
            // For example, with two row fields, no column fields and the totals row shown,
            // hasTotalsRow is true and hasTotalsCol is false. Both the grand total cells query and
            // the total row query are then built.
            boolean hasTotalsRow = !summarization.getHideGrandTotalRow() && summarization.getRows().size() > 0;
            // forceTotalColumn overrides a hidden totals column, but it cannot create one when
            // there are no column fields.
            boolean hasTotalsCol = (!summarization.getHideGrandTotalCol() || forceTotalColumn) && summarization.getColumns().size() > 0;

            if (hasTotalsRow)
            {
                // With columns the grand total cell is where the totals row meets the totals
                // column, so it needs both; with none it is the totals row itself.
                if (hasTotalsCol || summarization.getColumns().size() == 0)
                    result.setGrandTotalCellsQuery(queryBuilder.getQueryForGrandTotalCells());
                result.setTotalRowQuery(queryBuilder.getQueryForTotalRow());
            }
            if (hasTotalsCol)
                result.setTotalColumnQuery(queryBuilder.getQueryForTotalColumn());
        }

	    // The error is read again because the totals queries run on the same builder after the
	    // first check.
	    result.setError(queryBuilder.getLastError());
        return result;
    }
}
