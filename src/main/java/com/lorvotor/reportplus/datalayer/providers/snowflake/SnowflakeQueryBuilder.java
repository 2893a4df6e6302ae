/*
 * Generates Snowflake SQL on top of the shared SQL query builder. It quotes identifiers with
 * double quotes, escapes backslashes in string literals, pages with LIMIT and OFFSET, and turns
 * dashboard date aggregations into Snowflake date functions. Instances come from SnowflakeProvider
 * with four arguments and from SnowflakeQueryGenerator with summarization and metadata.
 */
package com.lorvotor.reportplus.datalayer.providers.snowflake;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;

public class SnowflakeQueryBuilder extends SqlBaseQueryBuilder {
    /**
     * Delegates with no summarization spec and no dataset metadata.
     */
    public SnowflakeQueryBuilder(String tableName,ArrayList<Field> filtersList,IDataLayerContext dataLayerContext,IDataLayerRequestContext requestContext){
        this(tableName,filtersList,dataLayerContext,requestContext,null,null);
    }

    public SnowflakeQueryBuilder(String tableName,ArrayList<Field> filtersList,IDataLayerContext dataLayerContext,IDataLayerRequestContext requestContext, SummarizationSpec summarizationSpec, DatasetMetadata datasetMetadata){
        super(tableName,filtersList,dataLayerContext,requestContext,summarizationSpec,datasetMetadata);
        // Switches the base builder to the standard LIMIT form of row limiting.
        this.useAnsiSqlLimit = true;
    }

    /**
     * Wraps the name in double quotes exactly as given.
     */
    public  String getSafeIdentifier(String fieldName){
        return ("\"" + fieldName + "\"");
    }

    protected boolean supportsCollate(){
        return false;
    }

    /**
     * Backslashes are doubled before the base escaping runs, so a\b becomes a\\b and the literal
     * keeps a real backslash.
     */
    @Override
    protected String escapeStringValue(String value){
        // A backslash starts an escape sequence in a Snowflake string literal.
        return super.escapeStringValue(value.replace("\\", "\\\\"));
    }

    public boolean supportsPaging(){
        return true;
    }

    /**
     * Appends paging to the base query. For example, pageSize 50 and pageOffset 100 add " LIMIT 50
     * OFFSET 100".
     */
    public String getPagedQuery(int pageSize, int pageOffset){
        String queryString = super.getPagedQuery(pageSize,pageOffset);
        queryString += (" LIMIT " + Integer.toString(pageSize) + " OFFSET " + Integer.toString(pageOffset));
        return queryString;
    }


    protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth,
                                                    DashboardDateAggregationType aggregationType, boolean binAsUtcTime, DashboardDataType dashboardDataType) {
        // The fiscal year start month is not taken into account.
        switch (aggregationType)
        {
            case YEAR:
                return "date_trunc('year', " + columnIdentifier + ")";

            // Maps a month to the first month of its half-year. For example, August gives trunc((8
            // - 1) / 6) * 6 + 1 = 7, so the result is July 1 of the same year.
            case SEMESTER:
                return "date_from_parts(date_part('year', " + columnIdentifier + "), trunc((date_part('month', " +
                        columnIdentifier + ") - 1) / 6) * 6 + 1, 1)";

            // Maps a month to its quarter start. For example, May gives trunc((5 - 1) / 3) * 3 + 1
            // = 4, so the result is April 1.
            case QUARTER:
                return "date_from_parts(date_part('year', " + columnIdentifier + "), trunc((date_part('month', " +
                        columnIdentifier + ") - 1) / 3) * 3 + 1, 1)";

            case MONTH:
                return "date_trunc('month', " + columnIdentifier + ")";

            case WEEK:
                return "date_trunc('week', " + columnIdentifier + ")";

            case DAY:
                // A DATE value already has day precision, so it is grouped as is.
                if (dashboardDataType == DashboardDataType.DATE) {
                    return columnIdentifier;
                }
                else {
                    return "date_trunc('day', " + columnIdentifier + ")";
                }

            case HOUR:
                // A TIME value is first combined with the fixed date 2000-01-01 into a timestamp
                // so that it can be truncated. Every bucket therefore carries that date.
                if (dashboardDataType == DashboardDataType.TIME) {

                    return "date_trunc('hour', " +
                            "timestamp_ntz_from_parts(date_from_parts(2000, 1, 1), " +
                            columnIdentifier + "))";

                }
                else
                {
                    return "date_trunc('hour', " + columnIdentifier + ")";
                }

            case MINUTE:
                if (dashboardDataType == DashboardDataType.TIME) {
                    return "date_trunc('minute', " +
                            "timestamp_ntz_from_parts(date_from_parts(2000, 1, 1), " +
                            columnIdentifier + "))";
                }
                else {
                    return "date_trunc('minute', " + columnIdentifier + ")";
                }

            // Any other aggregation type leaves the column ungrouped.
            default:
                return columnIdentifier;
        }

    }
 }
