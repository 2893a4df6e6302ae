/*
 * Adapts SqlBaseQueryBuilder to data.world by overriding identifier quoting, collation support and
 * the date-grouping expression; the rest of the query text comes from the base class.
 */
package com.lorvotor.reportplus.datalayer.providers.datadotworld;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;

/**
 * data.world SQL: back-tick identifiers, a trailing LIMIT, and DATE_TRUNC for date grouping.
 */
public class DataDotWorldQueryBuilder extends SqlBaseQueryBuilder {

	public DataDotWorldQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
		// Builds without summarization or dataset metadata, both passed on as null.
		this(tableName, filtersList, dataLayerContext, requestContext, null, null);
	}

	public DataDotWorldQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata metadata) {
		super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);
		// Both flags belong to SqlBaseQueryBuilder; they are set here because the super call has
		// to come first.
		useAnsiSqlLimit = true;
		shouldAppendSubquery = true;
	}

	@Override
	public String getSafeIdentifier(String identifier) {
		// Doubles any inner back-tick, so a`b becomes `a``b`; a null identifier becomes `null`
		// through String.valueOf.
		return "`" + String.valueOf(identifier).replace("`", "``") + "`";
	}

	@Override
	protected boolean supportsCollate() {
		// Collation is reported as unsupported for this dialect.
		return false;
	}

	@Override
	protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth, DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType dashboardDataType) {
		// Each level is a DATE_TRUNC on the column, e.g. MONTH on `d` gives DATE_TRUNC(`d`,
		// 'month').
		switch (aggregationType) {
		case YEAR:
			return "DATE_TRUNC(" + columnIdentifier + ", 'year')";
		case QUARTER:
			return "DATE_TRUNC(" + columnIdentifier + ", 'quarter')";
		case MONTH:
			return "DATE_TRUNC(" + columnIdentifier + ", 'month')";
		case WEEK:
			return "DATE_TRUNC(" + columnIdentifier + ", 'week')";
		case DAY:
			// A DATE value has no time part to drop, so the day level uses the column as is.
			return dashboardDataType == DashboardDataType.DATE ? columnIdentifier : "DATE_TRUNC(" + columnIdentifier + ", 'day')";
		case HOUR:
			return "DATE_TRUNC(" + columnIdentifier + ", 'hour')";
		case MINUTE:
			return "DATE_TRUNC(" + columnIdentifier + ", 'minute')";
		}
		// Any other aggregation type returns the column unchanged.
		return columnIdentifier;
	}
}
