package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresQueryBuilder;

import java.util.ArrayList;

/**
 * Postgres query builder with Redshift ordering and fiscal-year-aware date bucketing.
 */
public class RedshiftQueryBuilder extends PostgresQueryBuilder {

    public RedshiftQueryBuilder(String entitySetName, ArrayList<Field> filtersList, IDataLayerContext context, IDataLayerRequestContext filterContext) {
        super(entitySetName, filtersList, context, filterContext);
    }

    public RedshiftQueryBuilder(String entitySetName, ArrayList<Field> filtersList, IDataLayerContext context, IDataLayerRequestContext filterContext, SummarizationSpec summarizationspec, DatasetMetadata metadata)
    {
        super(entitySetName, filtersList, context, filterContext, summarizationspec, metadata);
    }

    @Override
    protected boolean ignoreCaseOrderingByField(Field field)
    {
        // Columns whose database type is "super" are never ordered case-insensitively. Every other
        // type follows the base rule.
        String dbType = getDatabaseType(field);
        if(dbType != null && dbType.equals("super"))
        {
            return false;
        }
        return super.ignoreCaseOrderingByField(field);
    }

    @Override
    protected String buildDateAggregationExpression(String field, int startMonth, DashboardDateAggregationType aType, boolean localTimezone, DashboardDataType aggregationDataType) {

        //Preformat the date if we have fiscal year start because date_trunc I use later does not have any way to indicate the fiscal year start month
        int postDiff = 0;
        // postDiff stays 0, and nothing is shifted, unless the start month is valid and the type
        // is YEAR, SEMESTER or QUARTER.
        if (FilterUtility.isValidFiscalYearStartMonth(startMonth))
        {
            if (aType == DashboardDateAggregationType.YEAR)
            {
                //Starts with 2, equivalent to start year on february
                //13 - 2 = 11 -> date_add is 11 months,  starts with = 3, equivalent to start year on march
                //13 - 3 = 10 -> date_add is 10 months
                int monthsDiff = 13 - startMonth;
                field = "dateadd(month, " + monthsDiff + ", " + field + ")";
                postDiff = -monthsDiff;
            }
            else if (aType == DashboardDateAggregationType.SEMESTER || aType == DashboardDateAggregationType.QUARTER)
            {
                //Starts with 2, equivalent to start year on february
                //2 -1 = 1 -> 1 month
                //3 - 1 = 2 -> 2 months
                int monthsDiff = startMonth - 1;
                field = "dateadd(month, -" + monthsDiff + ", " + field + ")";
                postDiff = monthsDiff;
            }
        }

        String result = "";
        switch (aType) {
            case SEMESTER:
                // date_part returns a fractional number, so trunc forces whole semesters. Month 8
                // gives trunc(7/6)*6 = 6, so the bucket is July 1.
                String sMonthExpr = "cast((trunc((date_part('month', " + field + ") - 1) / 6) * 6) as int)";
                result = "dateadd(month, " + sMonthExpr + ", date_trunc('year', " + field + "))";
                break;
            case QUARTER:
                // Month 5 gives trunc(4/3)*3 = 3, so the bucket is April 1.
                String qMonthExpr = "cast((trunc((date_part('month', " + field + ") - 1) / 3) * 3) as int)";
                result = "dateadd(month, " + qMonthExpr + ", date_trunc('year', " + field + "))";
                break;
            default:
                // Passes 0 as the start month so the base never adds its own fiscal adjustment on
                // top of the shift done here.
                result = super.buildDateAggregationExpression(field, 0, aType, localTimezone, aggregationDataType);
        }

        //For handling fiscal year start we need to move everything (min day is first, max day last) the difference betwen 13 and the start month, then apply again the hierarchy based on a 1 - 12 month calendar,  and then revert the difference
        if(postDiff != 0)
        {
            // Undoes the earlier shift so bucket starts fall on the fiscal calendar.
            result = "dateadd(month, " + postDiff + ", " + result + ")";
        }
        return result;
    }
}
