/*
 * Adapts the shared SQL query builder to PostgreSQL syntax. It double-quotes identifiers and casts
 * boolean columns to integers, and it reports no COLLATE or ORDER BY alias support but NULLS FIRST
 * support. It maps standard deviation to STDDEV and appends LIMIT and OFFSET for paging. Date
 * grouping becomes date_trunc expressions, with month shifts around the truncation when the fiscal
 * start month passes FilterUtility.isValidFiscalYearStartMonth.
 */
package com.lorvotor.reportplus.datalayer.providers.postgres;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;

public class PostgresQueryBuilder extends SqlBaseQueryBuilder {

	public PostgresQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
		this(tableName, filtersList, dataLayerContext, requestContext, null, null);
	}
	
	public PostgresQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata metadata) {
		super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);
		
		useAnsiSqlLimit = true;
		shouldAppendSubquery = true;
	}
	
	public String getSafeIdentifier(String fieldName) {
		// The boolean type is looked up by the raw, unquoted name. Example: a boolean column flag
		// gives "flag"::INTEGER.
		String response = "\"" + String.valueOf(fieldName).replace("\"", "\"\"") + "\"";
		
		// boolean fields are cast to integer for comparison
		String baseDataFieldType = getDatabaseDataType(fieldName);
		if(baseDataFieldType != null && baseDataFieldType.equals(EngineConstants.booleanDataTypeField)) {
			response = response + "::INTEGER";
		}
		
		return response;
	}

	@Override
	protected boolean supportsCollate() {
		return false;
	}

	@Override
	protected boolean supportsOrderByAlias() {
		return false;
	}
	
	@Override
	protected boolean supportsNullsFirst() {
		return true;
	}
	
	@Override
	protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth, DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType dashboardDataType) {
		String addMonths = "";
		if (FilterUtility.isValidFiscalYearStartMonth(fiscalYearStartMonth)) {
			// Depending on the fiscal period, we create a series of expressions or combination of expressions
			if (aggregationType == DashboardDateAggregationType.YEAR) {
				// YEAR moves dates forward so the fiscal start lands on January, truncates to the
				// year, then moves back. Start month 4 gives diff 9: 15 May 2023 plus 9 months is
				// 15 Feb 2024, truncated to 1 Jan 2024, minus 9 months is 1 Apr 2023.
				int diff = 13 - fiscalYearStartMonth;
				String intervalExpr = " interval '" + (diff == 1 ? "1 month'" : diff + " months'");
				columnIdentifier = columnIdentifier + " + " + intervalExpr;
				addMonths = " - " + intervalExpr;
			} else if (aggregationType == DashboardDateAggregationType.SEMESTER
					|| aggregationType == DashboardDateAggregationType.QUARTER) {
				// Implementation for 6-month or quarterly period aggregations
				int offset = fiscalYearStartMonth - 1;
				// SEMESTER and QUARTER shift back by the start month minus one. With start 4, 15
				// May minus 3 months is 15 Feb, which falls in the quarter starting 1 Jan, and
				// adding 3 months back gives 1 Apr.
				String offsetInterval = "interval '" + (offset == 1 ? "1 month'" : offset + " months'");
				columnIdentifier = columnIdentifier + " - " + offsetInterval;
				addMonths = " + " + offsetInterval;
			}
		}
		
		switch(aggregationType) {
			case YEAR:
				return "cast(date_trunc('year', " + columnIdentifier + ") as date)" + addMonths;
			case SEMESTER:
                // Truncating (month - 1) / 6 picks half 0 or 1. For August, (8 - 1) / 6 truncates
                // to 1, so 6 months are added to 1 Jan and the bucket is 1 Jul.
                return "cast(date_trunc('year', " + columnIdentifier + ") + cast((trunc((date_part('month', " + columnIdentifier + ") - 1) / 6) * 6) || ' month' as interval) as date)" + addMonths;
			case QUARTER:
				return "cast(date_trunc('year', " + columnIdentifier + ") + cast((trunc((date_part('month', " + columnIdentifier + ") - 1) / 3) * 3) || ' month' as interval) as date)" + addMonths;
			case WEEK:
				// WEEK and MONTH get no fiscal shift: the column was not altered for them and
				// addMonths is not appended.
				return "cast(date_trunc('week', " + columnIdentifier + ") as date)";
			case MONTH:
				return "cast(date_trunc('month', " + columnIdentifier + ") as date)";
			case DAY:
				// A DATE value already has day granularity, so it is returned unchanged.
				if (dashboardDataType == DashboardDataType.DATE) {
					return columnIdentifier;
				}
				return "cast(date_trunc('day', " + columnIdentifier + ") as date)";
			case HOUR:
				if (dashboardDataType == DashboardDataType.TIME) {
					// A time-only value is added to a fixed anchor date so that date_trunc works
					// on a timestamp. The anchor is the same for every row, so only the time part
					// varies.
					return "date_trunc('hour', (date '2000-01-01')+" + columnIdentifier + ")";
				}
				return "date_trunc('hour', " + columnIdentifier + ")";
			case MINUTE:
				if (dashboardDataType == DashboardDataType.TIME) {
					return "date_trunc('minute', (date '2000-01-01')+" + columnIdentifier + ")";
				}
				return "date_trunc('minute', " + columnIdentifier + ")";
		}
		return columnIdentifier;
	}
	
	@Override
	protected String getSqlAggregationFunction(DashboardAggregationType aggregationType) {
		if(aggregationType == DashboardAggregationType.ST_DEV) {
			return "STDDEV";
		}
		else {
			return super.getSqlAggregationFunction(aggregationType);
		}
	}

	public boolean supportsPaging() {
		return true;
	}
	
	@Override
	public String getPagedQuery(int pageSize, int pageOffset) {
		String queryString = super.getPagedQuery(pageSize, pageOffset);

		// pageOffset is used directly as the number of rows to skip. For example, pageSize 50 and
		// pageOffset 100 add LIMIT 50 OFFSET 100, which returns rows 101 to 150.
		queryString = queryString + " LIMIT " + Integer.toString(pageSize) + " OFFSET " + Integer.toString(pageOffset);

		return queryString;		
	}	
}
