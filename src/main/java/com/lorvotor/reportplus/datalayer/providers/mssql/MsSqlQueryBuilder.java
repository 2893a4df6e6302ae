/*
 * Builds SQL Server text for the shared SQL query builder: date grouping, literal values and
 * paging. buildDateAggregationExpression shifts the column by the fiscal-year offset, then
 * getDateAggregationExpression truncates it by rebuilding the date as text and casting it to
 * DATETIME, and the result is shifted back. Time-only values use the fixed day 2000-01-01 both
 * when grouped and when written as literals, so the two compare on the same day.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeSqlBaseDateTimeFormatter;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.engine.util.SqlIdentifierDelimiterType;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;

public class MsSqlQueryBuilder extends SqlBaseQueryBuilder
{

    public MsSqlQueryBuilder(String tableName,
                             ArrayList<Field> filtersList,
                             IDataLayerContext dataLayerContext,
                             IDataLayerRequestContext requestContext,
                             SummarizationSpec summarization,
                             DatasetMetadata metadata
    )
    {
        super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);
        useWithForNestedSelects = true;
        // Only a time pattern is given, because serializeTimeValue is what uses this formatter and
        // it writes the date itself.
        dateTimeFormatter = new NativeSqlBaseDateTimeFormatter(null, null, "HH:mm:ss");
        assumeNullsFirstSorting = true;
    }

    @Override
    protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth,
                                                    DashboardDateAggregationType aggregationType, boolean localTimeZone,
                                                    DashboardDataType dashboardDataType)
    {
        String baseValue;
        int postDiff = 0;

        // Fiscal handling applies only to year, semester and quarter; other types are truncated
        // without a shift.
        if (FilterUtility.isValidFiscalYearStartMonth(fiscalYearStartMonth))
        {
            if (aggregationType == DashboardDateAggregationType.YEAR)
            {
                // Shifting forward by 13 minus the start month moves the fiscal start into
                // January. Example with start month 4: 2023-03-15 plus 9 months is 2023-12-15,
                // truncated to 2023-01-01, then postDiff -9 gives 2022-04-01.
                int diff = 13 - fiscalYearStartMonth;
                columnIdentifier = "dateadd(month, " + diff + ", " + columnIdentifier + ")";
                postDiff = -diff;
            }
            else if (aggregationType == DashboardDateAggregationType.SEMESTER || aggregationType == DashboardDateAggregationType.QUARTER)
            {
                // Shifting back by start month minus 1 lines fiscal periods up with calendar ones.
                // Example with start month 2: 2023-01-20 becomes 2022-12-20, its quarter starts
                // 2022-10-01, and adding 1 back gives 2022-11-01.
                int diff = fiscalYearStartMonth - 1;
                columnIdentifier = "dateadd(month, -" + diff + ", " + columnIdentifier + ")";
                postDiff = diff;
            }
        }

        baseValue = getDateAggregationExpression(columnIdentifier, aggregationType, dashboardDataType);

        if (postDiff != 0)
            return "dateadd(month, " + postDiff + ", " + baseValue + ")";

        return baseValue;
    }

    /**
     * Each case keeps only the wanted date parts as text and casts that text to DATETIME.
     * Aggregation types without a case get the column back unchanged.
     */
    private static String getDateAggregationExpression(String columnIdentifier, DashboardDateAggregationType aggregationType, DashboardDataType dashboardDataType)
    {
        String res;
        switch (aggregationType)
        {
            case YEAR:
                res = "CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-1-1' AS DATETIME)";
                return res;

            case QUARTER:
                // Integer division floors the month to the first month of its quarter: month 8
                // gives ((8-1)/3)*3+1 = 7.
                String quarterMonth = "CONVERT(VARCHAR, ((MONTH(" + columnIdentifier + ")-1)/3)*3+1)";
                res = "CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-' + " + quarterMonth + " + '-1' AS DATETIME)";
                return res;

            case SEMESTER:
                // Month 8 gives ((8-1)/6)*6+1 = 7, so semesters start in January or July.
                String semesterMonth = "CONVERT(VARCHAR, ((MONTH(" + columnIdentifier + ")-1)/6)*6+1)";
                res = "CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-' + " + semesterMonth + " + '-1' AS DATETIME)";
                return res;

            case MONTH:
                res = "CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, MONTH(" + columnIdentifier + ")) + '-1' AS DATETIME)";
                return res;

            case WEEK:
                // Subtracting the weekday number of 1900-01-01, a Monday, cancels the server's
                // first-day-of-week setting. The sum lies between -13 and -1, so % 7 gives 0 to -6
                // and the day moves back to the Monday on or before it. With Sunday as day 1, a
                // Wednesday gives -4 + 2 - 7 = -9, and -9 % 7 = -2.
                res = "DATEADD(day, (-DATEPART(weekday, " + columnIdentifier + ") + DATEPART(weekday, '1900-01-01') - 7) % 7, CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, MONTH(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, DAY(" + columnIdentifier + ")) AS DATETIME))";
                return res;

            case DAY:
                res = "CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, MONTH(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, DAY(" + columnIdentifier + ")) AS DATETIME)";
                return res;

            case HOUR:
                if(dashboardDataType == DashboardDataType.TIME)
                {
                    // A time has no date parts, so the fixed day 2000-01-01 is used, which is the
                    // same day serializeTimeValue writes.
                    res = "CAST('2000-01-01 ' + CONVERT(VARCHAR, DATEPART(hour, " + columnIdentifier + ")) + ':00' AS DATETIME)";
                }
                else
                {
                    res = "CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, MONTH(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, DAY(" + columnIdentifier + ")) + ' ' + CONVERT(VARCHAR, DATEPART(hour, " + columnIdentifier + ")) + ':00' AS DATETIME)";
                }
                return res;

            case MINUTE:
                if(dashboardDataType == DashboardDataType.TIME)
                {
                    res = "CAST('2000-01-01 ' + CONVERT(VARCHAR, DATEPART(hour, " + columnIdentifier + ")) + ':' + CONVERT(VARCHAR, DATEPART(minute, " + columnIdentifier + ")) AS DATETIME)";
                }
                else
                {
                    res = "CAST(CONVERT(VARCHAR, YEAR(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, MONTH(" + columnIdentifier + ")) + '-' + CONVERT(VARCHAR, DAY(" + columnIdentifier + ")) + ' ' + CONVERT(VARCHAR, DATEPART(hour, " + columnIdentifier + ")) + ':' + CONVERT(VARCHAR, DATEPART(minute, " + columnIdentifier + ")) AS DATETIME)";
                }
                return res;

        }
        return columnIdentifier;
    }

    @Override
    protected boolean supportsGroupByAlias()
    {
        return false;
    }

    @Override
    protected boolean supportsOrderByAlias()
    {
        return false;
    }

    @Override
    protected boolean supportsCollate()
    {
        return false;
    }

    @Override
    public boolean supportsPaging()
    {
        return true;
    }

    @Override
    public String getSafeIdentifier(String fieldName)
    {
        return EngineUtility.delimitSqlIdentifier(fieldName, SqlIdentifierDelimiterType.BRACKETS);
    }

    @Override
    protected String serializeTimeValue(Calendar value)
    {
        // The fixed 2000-01-01 date matches the hour and minute groupings, so time literals
        // compare against them on the same day.
        return "'2000-01-01 " + dateTimeFormatter.formatTime(value) + "'";
    }

    @Override
    protected String serializeStringValue(String value, String databaseType)
    {
        // The N prefix makes SQL Server read the literal as Unicode. The match is exact and
        // case-sensitive, so a type of NVARCHAR, or a null type, gets the plain literal.
        if (databaseType != null && databaseType.equals("nvarchar"))
            return "N" + super.serializeStringValue(value, databaseType);
        return super.serializeStringValue(value, databaseType);
    }

    @Override
    public String getPagedQuery(int pageSize, int pageOffset)
    {
        String queryString = super.getPagedQuery(pageSize, pageOffset);
        // pageOffset counts rows, not pages: size 50 with offset 100 returns rows 101 to 150. SQL
        // Server accepts OFFSET/FETCH only after ORDER BY, so the base query must end with one.
        queryString += " OFFSET " + Integer.toString(pageOffset) + " ROWS FETCH NEXT " + Integer.toString(pageSize) + " ROWS ONLY";
        return queryString;
    }
}
