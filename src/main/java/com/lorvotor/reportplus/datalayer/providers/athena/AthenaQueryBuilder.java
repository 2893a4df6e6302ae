/*
 * Turns the shared SQL builder's output into Athena SQL. Identifiers are double-quoted, date
 * buckets use date_trunc or date_add, date literals get a type keyword, and paging appends OFFSET
 * and LIMIT. Both constructors turn on the inherited useAnsiSqlLimit flag. The shorter one passes
 * no summarization spec and no dataset metadata.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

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

public class AthenaQueryBuilder extends SqlBaseQueryBuilder
{
    public AthenaQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
    {
        this(tableName, filtersList, dataLayerContext, requestContext, null, null);
    }
    
    public AthenaQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata metadata )
    {
        super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);
        super.useAnsiSqlLimit = true;
    }
    
    @Override
    public String getSafeIdentifier(String fieldName)
    {
        return AthenaUtils.escapeFieldReference(fieldName);
    }
    
    @Override
    protected boolean supportsCollate()
    {
        return false;
    }
    
    @Override
    protected boolean supportsOrderByAlias()
    {
        return true;
    }
    
    @Override
    protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth, DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType dashboardDataType)
    {
        // Semesters are built from the year start plus 0 or 6 months. Integer division maps months
        // 1 to 6 to 0 and months 7 to 12 to 1. For example, a September value gives (9 - 1) / 6 =
        // 1, so 6 months are added and the bucket starts on July 1.
        if(aggregationType == DashboardDateAggregationType.SEMESTER)
        {
            return "date_add('month', ((month(" + columnIdentifier + ") - 1) / 6) * 6, date_trunc('year', " + columnIdentifier + "))";
        }
        // Every other aggregation truncates to the unit chosen by dateTimeTruncParam. For example,
        // MONTH yields date_trunc('month', col).
        return "date_trunc('" + dateTimeTruncParam(aggregationType) + "', " + columnIdentifier + ")";
    }


    private static String dateTimeTruncParam(DashboardDateAggregationType aggregationType)
    {
        switch(aggregationType)
        {
            case YEAR:
                return "year";
            case QUARTER:
                return "quarter";
            case MONTH:
                return "month";
            case WEEK:
                return "week";
            case DAY:
                return "day";
            case HOUR:
                return "hour";
            case MINUTE:
                return "minute";
            // Any type not listed above truncates to the millisecond, which leaves values nearly
            // unbucketed. SEMESTER never reaches here because the caller handles it first.
            default:
                return "millisecond";
        }
    
    } 
    
    @Override
    protected boolean supportsGroupByAlias()
    {
        return false;
    }
    
    @Override
    protected String serializeDateValue(Calendar value, boolean dateTime, boolean localTimeZone)
    {
        // Puts Athena's typed-literal keyword before the base class's serialized value, giving
        // "timestamp ..." for date-times and "date ..." for plain dates.
        return (dateTime ? "timestamp" : "date") + " " + super.serializeDateValue(value, dateTime, localTimeZone);
    }
    
    @Override
    protected String serializeDateTimeValue(Calendar value, boolean localTimeZone)
    {
        // Routes through serializeDateValue with dateTime set to true, so date-time literals
        // always get the timestamp prefix.
        return serializeDateValue(value, true, localTimeZone);
    }


	@Override
    public boolean supportsPaging()
    {
        return true;
    }
    
    @Override
    public String getPagedQuery(int pageSize, int pageOffset)
    {
        // The clauses are appended to the base paged query text. For example, pageSize 50 and
        // pageOffset 100 add " OFFSET 100 LIMIT 50".
        String queryString = super.getPagedQuery(pageSize, pageOffset);
        // Athena is based on Presto so for paging the OFFSET/LIMIT clauses have to be AFTER the ORDER BY clause
        queryString += " OFFSET " + Integer.toString(pageOffset) + " LIMIT " + Integer.toString(pageSize);
        return queryString;
    }
}
