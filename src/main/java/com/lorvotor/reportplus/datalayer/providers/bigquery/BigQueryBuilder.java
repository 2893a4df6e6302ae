/*
 * Adapts the shared SQL query builder to BigQuery syntax. Identifiers go through
 * BigQueryUtils.sanitisedField, string literals are escaped with backslashes, date and time
 * grouping uses TIME_TRUNC or DATETIME_TRUNC, standard deviation maps to STDDEV, and paging
 * appends LIMIT and OFFSET to the base query.
 */
package com.lorvotor.reportplus.datalayer.providers.bigquery;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;

public class BigQueryBuilder extends SqlBaseQueryBuilder {
    public BigQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        // Delegates to the full constructor with no summarization and no metadata.
        this(tableName, filtersList, dataLayerContext, requestContext, null, null);
    }

    public BigQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata metadata)
    {
        super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);

        // Assigned after the super call, so this value wins over anything the base constructor put
        // in the flag.
        this.useAnsiSqlLimit = true;
    }

    public String getSafeIdentifier(String fieldName)
    {
        return BigQueryUtils.sanitisedField(fieldName);
    }

    protected boolean supportsCollate()
    {
        return false;
    }

    @Override
    protected String escapeStringValue(String value)
    {
        // BigQuery reads '' as two literals, not a quote; quotes and backslashes take a backslash.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Example: column c grouped by MONTH on a non-time field gives DATETIME_TRUNC(SAFE_CAST(c AS
     * DATETIME), MONTH); SAFE_CAST yields NULL instead of failing when a value cannot be
     * converted, so such rows end up with a NULL group value.
     */
    protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth, DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType dashboardDataType)
    {
        if (dashboardDataType == DashboardDataType.TIME)
        {
            return "TIME_TRUNC(" + columnIdentifier + ", " + dateTimeTruncParam(aggregationType) + ")";
        }
        else
        {
            // non-time values are cast to DATETIME before truncating
            return "DATETIME_TRUNC(SAFE_CAST(" + columnIdentifier + " AS DATETIME), " + dateTimeTruncParam(aggregationType) + ")";
        }
    }

    /**
     * Maps each listed aggregation type to a BigQuery date part; any type not in the switch falls
     * through to MICROSECOND, which leaves the value effectively untruncated.
     */
    private static String dateTimeTruncParam(DashboardDateAggregationType aggregationType)
    {
        switch (aggregationType)
        {
            case YEAR:
                return "YEAR";
            case QUARTER:
                return "QUARTER";
            case MONTH:
                return "MONTH";
            case WEEK:
                // weeks start on Monday
                return "WEEK(MONDAY)";
            case DAY:
                return "DAY";
            case HOUR:
                return "HOUR";
            case MINUTE:
                return "MINUTE";
        }

        return "MICROSECOND";
    }

    @Override
    protected String getSqlAggregationFunction(DashboardAggregationType aggregationType)
    {
        // Only standard deviation differs from the base naming; every other type uses the base
        // function name.
        if (aggregationType == DashboardAggregationType.ST_DEV)
        {
            return "STDDEV";
        }

        return super.getSqlAggregationFunction(aggregationType);
    }

    protected String serializeTimeValue(Calendar value)
    {
        // Example: a calendar at 14:05:09 serializes as TIME '14:05:09'; any fractional seconds
        // are dropped by the pattern.
        return "TIME '" + NativeDateUtility.getStringForDate(value, "HH:mm:ss", true) + "'";
    }

    public boolean supportsPaging()
    {
        return true;
    }

    @Override
    public String getPagedQuery(int pageSize, int pageOffset)
    {
        // Example: pageSize 50 and pageOffset 100 append " LIMIT 50 OFFSET 100", which skips 100
        // rows and returns at most 50.
        String queryString = super.getPagedQuery(pageSize, pageOffset);
        queryString += " LIMIT " + Integer.toString(pageSize) + " OFFSET " + Integer.toString(pageOffset);
        return queryString;
    }
}
