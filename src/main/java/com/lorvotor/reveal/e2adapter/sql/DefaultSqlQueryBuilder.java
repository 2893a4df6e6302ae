/*
 * Builds SQL for E2 dataset queries against databases described by a SqlDialect, extending
 * SqlBaseQueryBuilder and falling back to it wherever the dialect has no mapping. The constructor
 * fixes paging, aliasing and date-literal settings from the dialect, and the overrides read the
 * stored dialect for identifier quoting, NULLS FIRST, collation, ORDER BY style, aggregate names
 * and LOWER. Date aggregations are built as postfix dataset-query node lists, including
 * fiscal-year and fiscal-quarter shifts, and rendered to SQL by a DefaultSqlDatasetQueryVisitor on
 * the same dialect, so identifiers and string literals are quoted as in the rest of the query.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.controls.Func__2;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDateField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryBinaryOperationNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryConstantNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFieldReferenceNode;
import com.lorvotor.reportplus.datalayer.api.dataset.DatasetQueryFunctionNode;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;
import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.query.ExpressionNode;
import com.lorvotor.reveal.core.query.FieldReferenceNode;
import com.lorvotor.reveal.core.query.FunctionNode;
import com.lorvotor.reveal.core.sql.ISqlExpressionGenerator;
import com.lorvotor.reveal.core.sql.SqlDialect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple query builder for SQL databases accessed by E2 dataset queries.
 */
public class DefaultSqlQueryBuilder extends SqlBaseQueryBuilder
{
    /**
     * Read by the overrides below; it is assigned at the end of the constructor, after super(...)
     * returns, so it is still null while the base constructor runs.
     */
    private SqlDialect sqlDialect;

    /** Creates an instance of the query builder. */
    public DefaultSqlQueryBuilder(String tableName, ArrayList<Field> filtersList, SqlDialect sqlDialect, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata metadata)
    {
        super(tableName, filtersList, dataLayerContext, requestContext, summarizationSpec, metadata);

        // Read from the parameter because the field is not assigned yet at this point.
        this.useAnsiSqlLimit = sqlDialect.getAnsiSqlLimit();

        // Use the actual field name as the aggregation alias.
        this.aggregationAliasIsActualFieldName = true;

        // Use position aliases.
        this.usePositionAlias = true;

        // Set a basic implementation of the date formatter, based on the dialect's date-time literal format.
        this.dateTimeFormatter = new NativeSqlBaseDateTimeFormatter(sqlDialect.getDateTimeLiteralFormat(), null, null);

        this.sqlDialect = sqlDialect;
    }

    /** Implements an identifier delimiter. */
    public String getSafeIdentifier(String fieldName)
    {
        // Uses the same delimiter as DefaultSqlDatasetQueryVisitor's field references, so names
        // inside date-aggregation expressions are quoted like the rest of the query.
        return EngineUtility.delimitSqlIdentifier(fieldName, this.sqlDialect.getIdentifierDelimiter());
    }

    /**
     * Not all databases support NULLS FIRST / NULLS LAST clause in the ORDER BY clause.
     */
    protected boolean supportsNullsFirst()
    {
        return this.sqlDialect.getNullsFirstLast();
    }

    protected boolean supportsCollate()
    {
        return this.sqlDialect.getCollate();
    }

    /** Indicates whether the builder supports paging. */
    public boolean supportsPaging()
    {
        // Both flags are required because getPagedQuery below appends a LIMIT clause followed by
        // the dialect's offset keyword.
        return this.sqlDialect.getSupportsOffset() && this.sqlDialect.getAnsiSqlLimit();
    }

    /** Appends the LIMIT and offset clauses to the query. */
    public String getPagedQuery(int pageSize, int pageOffset)
    {
        // With pageSize 50 and pageOffset 100 the base paged query gets " LIMIT 50 ", the
        // dialect's offset keyword, and " 100" appended.
        return super.getPagedQuery(pageSize, pageOffset) + " LIMIT " + pageSize + " " + this.sqlDialect.getOffsetKeyword() + " " + pageOffset;
    }

    /** Spark SQL reads '' as two literals, not a quote; quotes and backslashes take a backslash. */
    protected String escapeStringValue(String value)
    {
        // Same escaping as the visitor's string constants but without the surrounding quotes;
        // backslashes are doubled first so the escapes added for quotes are not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    protected String getSqlAggregationFunction(DashboardAggregationType aggregationType)
    {
        // Maps the dashboard aggregation type to a core function name, lets the dialect rename it,
        // and falls back to the base builder's SQL name when the dialect has no entry.
        String funcName = Functions.getAggregateFunction(aggregationType);
        String mappedName = (String)this.sqlDialect.getAggregationFunctions().get(funcName);
        return mappedName != null ? mappedName : super.getSqlAggregationFunction(aggregationType);
    }

    protected String buildDateAggregationExpression(Field field, SummarizationDateField dateField, DatasetField dsField, int fiscalYearStartMonth, DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType type, IDataLayerContext dataLayerContext)
    {
        Object dateTruncFunc = this.sqlDialect.getFunctions().get(Functions.DATETRUNC);
        // Only the presence of a DATETRUNC entry is checked here; its concrete form is resolved
        // later by the visitor, and a dialect without it uses the base implementation.
        if (dateTruncFunc != null)
        {
            // handles fiscal years and quarters as well
            ArrayList nodes = new ArrayList();

            // Fiscal handling applies only to YEAR and QUARTER with a positive start month; every
            // other combination takes the plain DATETRUNC branch below.
            if (fiscalYearStartMonth > 0 && (aggregationType == DashboardDateAggregationType.YEAR || aggregationType == DashboardDateAggregationType.QUARTER))
            {
                if (aggregationType == DashboardDateAggregationType.YEAR)
                {
                    // in order to handle fiscal year the expression is:
                // DATE(YEAR(date) - IF(MONTH(date) >= fiscalYearStartMonth, 0, 1), fiscalYearStartMonth, 1)

                    DefaultSqlQueryBuilder.addFieldReferenceNode(field,  nodes);
                    // The list is in postfix order matching the expression above: with start month
                    // 4, a value in month 2 of year Y gives DATE(Y-1, 4, 1), while one in month 6
                    // gives DATE(Y, 4, 1).
                    nodes.add(new DatasetQueryFunctionNode(Functions.YEAR, 1));
                    DefaultSqlQueryBuilder.addFieldReferenceNode(field,  nodes);
                    nodes.add(new DatasetQueryFunctionNode(Functions.MONTH, 1));
                    nodes.add(new DatasetQueryConstantNode(Integer.toString(fiscalYearStartMonth), Integer.valueOf(fiscalYearStartMonth)));
                    nodes.add(new DatasetQueryBinaryOperationNode(">="));
                    nodes.add(new DatasetQueryConstantNode("0", Integer.valueOf(0)));
                    nodes.add(new DatasetQueryConstantNode("1", Integer.valueOf(1)));
                    nodes.add(new DatasetQueryFunctionNode(Functions.IF, 3));
                    nodes.add(new DatasetQueryBinaryOperationNode("-"));
                    nodes.add(new DatasetQueryConstantNode(Integer.toString(fiscalYearStartMonth), Integer.valueOf(fiscalYearStartMonth)));
                    nodes.add(new DatasetQueryConstantNode("1", Integer.valueOf(1)));
                    nodes.add(new DatasetQueryFunctionNode(Functions.DATE, 3));
                }
                else if (aggregationType == DashboardDateAggregationType.QUARTER)
                {
                    // With start month 4, monthDiff is 3 and the list reads
                    // DATEADD(DATETRUNC('quarter', DATEADD(f, 'month', -3)), 'month', 3): a value
                    // in month 5 moves to month 2, truncates to the quarter starting in month 1,
                    // and returns to month 4, the first month of its fiscal quarter. A start month
                    // of 1 shifts by 0.
                    int monthDiff = fiscalYearStartMonth - 1;
                    int negMonthDiff = -monthDiff;
                    // in order to handle quarters, the date is shifted back by (fiscalYearStartMonth - 1) months,
                // truncated to the quarter and shifted forward again by the same number of months

                    nodes.add(new DatasetQueryConstantNode("quarter", "quarter"));
                    DefaultSqlQueryBuilder.addFieldReferenceNode(field,  nodes);
                    nodes.add(new DatasetQueryConstantNode("month", "month"));
                    nodes.add(new DatasetQueryConstantNode(Integer.toString(negMonthDiff), Integer.valueOf(negMonthDiff)));
                    nodes.add(new DatasetQueryFunctionNode(Functions.DATEADD, 3));
                    nodes.add(new DatasetQueryFunctionNode(Functions.DATETRUNC, 2));
                    nodes.add(new DatasetQueryConstantNode("month", "month"));
                    nodes.add(new DatasetQueryConstantNode(Integer.toString(monthDiff), Integer.valueOf(monthDiff)));
                    nodes.add(new DatasetQueryFunctionNode(Functions.DATEADD, 3));
                }
            }
            else
            {
                // Builds DATETRUNC(unit, field), where the unit constant has no text and carries
                // the serialized aggregation type as its value.
                nodes.add(new DatasetQueryConstantNode(null, DashboardEnumSerialization.writeDateAggregationType(aggregationType)));
                DefaultSqlQueryBuilder.addFieldReferenceNode(field, nodes);
                nodes.add(new DatasetQueryFunctionNode(Functions.DATETRUNC, 2));
            }

            // A fresh visitor on this builder's dialect renders the nodes, so functions and
            // identifiers follow the same dialect mappings as the main query.
            DefaultSqlDatasetQueryVisitor qv = new DefaultSqlDatasetQueryVisitor(dataLayerContext, this.sqlDialect);
            if (dsField.getExpression() != null)
            {
                // When the dataset field is computed, its SQL expression is registered under the
                // dataset field's name so a reference to that name renders as the expression;
                // other names get false from the producer.
                HashMap mapping = new HashMap();
                mapping.put(dsField.getName(), dsField.getExpression());
                qv.setSqlFieldReferenceProducer(new BuildDateAggregationSqlFieldReferenceProducer(mapping));
            }
            return qv.visitNodeList(nodes, new DataLayerErrorBlock() {
                        public void invoke(ReportPlusError e) {
                            // Errors are only logged, not thrown; whatever visitNodeList returns
                            // after a failure is passed back as the expression.
                            logger.error("Failed to generate date aggregation expression: {}", e);
                        }
                    });
        }
        else
            // no DATETRUNC function, fall back to the base implementation
            return super.buildDateAggregationExpression(field, dateField, dsField, fiscalYearStartMonth, aggregationType, localTimeZone, type, dataLayerContext);
    }

    private static void addFieldReferenceNode(Field field, ArrayList nodes)
    {
        nodes.add(new DatasetQueryFieldReferenceNode(field.getFieldName()));
    }

    protected String getLowerExpression(String columnIdentifier)
    {
        Object lowerFunc = this.sqlDialect.getFunctions().get(Functions.LOWER);
        // A null entry means the dialect does not map LOWER, so the base expression is used; a
        // String entry is used as a plain function name, giving F(column) for a mapped name F.
        if (lowerFunc != null)
        {
            // A generator gets a LOWER FunctionNode with no parameters of its own, the identifier
            // as its single rendered argument, and a one-element list holding a FieldReferenceNode
            // for the same identifier as the parameter nodes.
            if (lowerFunc instanceof ISqlExpressionGenerator)
            {
                FunctionNode functionNode = new FunctionNode(Functions.LOWER);
                ArrayList<String> arguments = new ArrayList();
                arguments.add(columnIdentifier);
                return ((ISqlExpressionGenerator)lowerFunc).generateExpression(functionNode, arguments, new Object() {
                            public ArrayList<ExpressionNode> invoke() {
                                ArrayList<ExpressionNode> result = new ArrayList();
                                result.add(new FieldReferenceNode(columnIdentifier));
                                return result;
                            }
                            }.invoke(), new Func__2<ExpressionNode, DashboardDataType>() {
                                        public DashboardDataType invoke(ExpressionNode n) {
                                            // A generator that asks for a parameter's data type
                                            // fails here with a RuntimeException.
                                            throw new RuntimeException("inference helper unavailable");
                                        }
                                        });
            }
            else
                return (String)lowerFunc + "(" + columnIdentifier + ")";
        }
        else
            return super.getLowerExpression(columnIdentifier);
    }

    protected boolean supportsOrderByExpressions()
    {
        return this.sqlDialect.getSupportsOrderByExpressions();
    }

    protected boolean prefersOrdinals()
    {
        return this.sqlDialect.getPrefersOrdinals();
    }
}
