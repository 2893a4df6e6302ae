/*
 * Adapts the shared SQL query builder to this dialect. Nested selects use WITH, identifiers are
 * quoted in square brackets, and date groupings truncate values with DATETIMEFROMPARTS. The
 * builder reports no support for aliases in GROUP BY or ORDER BY, or for COLLATE. Paged queries
 * get an OFFSET/FETCH clause appended to the base query text.
 */
package com.lorvotor.reportplus.datalayer.providers.sybase;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;

public class SybaseQueryBuilder extends SqlBaseQueryBuilder
{

    /**
     * For callers that need no summarization or dataset metadata: both are passed to the full
     * constructor as null.
     */
    public SybaseQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        this(tableName, filtersList, dataLayerContext, requestContext, null, null);
    }

    public SybaseQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata metadata)
    {
        super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);
        // The flag is inherited from SqlBaseQueryBuilder and is turned on for every instance of
        // this builder.
        useWithForNestedSelects = true;
    }

    /**
     * Builds a date aggregation expression for the given column.
     * @param columnIdentifier Column identifier.
     * @param fiscalYearStartMonth Fiscal year start month.
     * @param aggregationType Date aggregation type.
     * @param localTimeZone Local time zone flag.
     * @param dashboardDataType Data type of field.
     * @return Date aggregation expression, or the column identifier for other aggregation types.
     */
    protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth,
                                                    DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType dashboardDataType)
    {
        // Each case rebuilds the timestamp from its parts and zeroes every part finer than the
        // chosen unit. For MONTH on [OrderDate] the result is DATETIMEFROMPARTS(YEAR([OrderDate]),
        // MONTH([OrderDate]), 1, 0, 0, 0, 0), which is the first day of that month at midnight.
        switch(aggregationType)
        {
            case YEAR:
                return "DATETIMEFROMPARTS(YEAR("+columnIdentifier+"), 1, 1, 0, 0, 0, 0)";
            case MONTH:
                return "DATETIMEFROMPARTS(YEAR("+columnIdentifier+"), MONTH("+columnIdentifier+"), 1, 0, 0, 0, 0)";
            case DAY:
                return "DATETIMEFROMPARTS(YEAR("+columnIdentifier+"), MONTH("+columnIdentifier+"), DAY("+columnIdentifier+"), 0, 0, 0, 0)";
            case HOUR:
                // Hour and minute are read with DATEPART, while year, month and day use their own
                // functions.
                return "DATETIMEFROMPARTS(YEAR("+columnIdentifier+"), MONTH("+columnIdentifier+"), DAY("+columnIdentifier+"), DATEPART(hour, "+columnIdentifier+"), 0, 0, 0)";
            case MINUTE:
                return "DATETIMEFROMPARTS(YEAR("+columnIdentifier+"), MONTH("+columnIdentifier+"), DAY("+columnIdentifier+"), DATEPART(hour, "+columnIdentifier+"), DATEPART(minute, "+columnIdentifier+"), 0, 0)";
        }

        return columnIdentifier;
    }

    protected boolean supportsGroupByAlias()
    {
        return false;
    }
    protected boolean supportsOrderByAlias()
    {
        return false;
    }
    protected boolean supportsCollate()
    {
        return false;
    }

    @Override
    public String getSafeIdentifier(String fieldName)
    {
        // Only one trailing space is changed, so "Total " becomes [Total%20] and "Total  " becomes
        // [Total %20]. Closing brackets are then doubled, so a]b becomes [a]]b].
        if(fieldName.endsWith(" "))
        {
            // a trailing space is replaced with %20
            fieldName = NativeStringUtility.substring(fieldName, 0, fieldName.length() - 1) + "%20";
        }
        return "["+fieldName.replace("]", "]]")+"]";
    }

    public boolean supportsPaging() { return true; }

    /**
     * The clause goes after the base paged query text. For pageSize 50 and pageOffset 100 it adds
     * OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY, which skips the first 100 rows and returns up to
     * 50.
     */
    public String getPagedQuery(int pageSize, int pageOffset)
    {
        String queryString = super.getPagedQuery(pageSize, pageOffset );
        queryString = queryString + " OFFSET " + Integer.toString(pageOffset) + " ROWS FETCH NEXT " + Integer.toString(pageSize) + " ROWS ONLY";
        return queryString;
    }
}
