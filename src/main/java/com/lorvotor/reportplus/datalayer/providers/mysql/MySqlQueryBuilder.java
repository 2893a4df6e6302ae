package com.lorvotor.reportplus.datalayer.providers.mysql;

import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IQuery;
import com.lorvotor.reportplus.datalayer.SqlQuery;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.providers.SqlBaseQueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query builder in MySQL's dialect: back-tick identifiers, LIMIT, and filter values written as "?"
 * placeholders whose values getParameters gives in the order they stand in the query built last.
 */
public class MySqlQueryBuilder extends SqlBaseQueryBuilder {

	// A value stands in the text being built as a marker with its index into values; a query
	// handed out has the markers turned into "?" and their values, in order, in parameters.
	private static final Pattern valueMarker = Pattern.compile("\0(\\d+)\0");
	private ArrayList values = new ArrayList();
	private ArrayList parameters = new ArrayList();

	public MySqlQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
		this(tableName, filtersList, dataLayerContext, requestContext, null, null);
	}

	public MySqlQueryBuilder(String tableName, ArrayList<Field> filtersList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, SummarizationSpec summarization, DatasetMetadata metadata) {
		super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);

		useAnsiSqlLimit = true;
		// MySQL requires a name on every derived table.
		shouldAppendSubquery = true;
		// MySQL takes no LIMIT in an IN subquery, so the top/bottom list is read through a derived table.
		shouldNestSubquery = true;
	}

	/**
	 * The values bound to the placeholders of the query built last. The queries of one builder
	 * differ: the totals queries hold only the WHERE values, and a query whose value filter reads
	 * the inner aggregate query again (average, top items) holds the WHERE values twice.
	 */
	public ArrayList getParameters() {
		return parameters;
	}

	private String bind(String sql) {
		parameters = new ArrayList();
		Matcher marker = valueMarker.matcher(sql);
		StringBuffer result = new StringBuffer();
		while (marker.find()) {
			parameters.add(values.get(Integer.parseInt(marker.group(1))));
			marker.appendReplacement(result, "?");
		}
		marker.appendTail(result);
		return result.toString();
	}

	private IQuery bind(IQuery query) {
		if (query == null)
			return null;
		String sql = bind(((SqlQuery) query).getQuery());
		return new SqlQuery(sql, query.getResultFields(), parameters);
	}

	@Override
	public String getQuery(int maxRecords) {
		return bind(super.getQuery(maxRecords));
	}

	@Override
	public String getDistinctValuesQuery(String fieldId, DashboardDataType fieldType, String search, ArrayList<String> additionalSelectedFields, int maxRows, boolean notNull, boolean keepOriginalOrdering) {
		return bind(super.getDistinctValuesQuery(fieldId, fieldType, search, additionalSelectedFields, maxRows, notNull, keepOriginalOrdering));
	}

	@Override
	public IQuery getQueryForTotalRow() {
		return bind(super.getQueryForTotalRow());
	}

	@Override
	public IQuery getQueryForTotalColumn() {
		return bind(super.getQueryForTotalColumn());
	}

	@Override
	public IQuery getQueryForGrandTotalCells() {
		return bind(super.getQueryForGrandTotalCells());
	}

	@Override
	public String getSafeIdentifier(String identifier) {
		return "`" + String.valueOf(identifier).replace("`", "``") + "`";
	}

	@Override
	protected boolean supportsCollate() {
		return false;
	}

	private String addParameter(Object value) {
		values.add(value);
		return "\0" + (values.size() - 1) + "\0";
	}

	@Override
	protected String serializeValue(Object value, DashboardDataType type, String databaseType) {
		if (value == null)
			return null;
		switch (type) {
		case DATE:
			return value instanceof Calendar ? serializeDateValue((Calendar) value, false, false) : addParameter(value.toString());
		case DATE_TIME:
			return value instanceof Calendar ? serializeDateTimeValue((Calendar) value, false) : addParameter(value.toString());
		case TIME:
			return value instanceof Calendar ? serializeTimeValue((Calendar) value) : addParameter(value.toString());
		case STRING1:
			return addParameter(value);
		case NUMBER:
			if (value instanceof Number)
				return addParameter(value);
			try {
				return addParameter(Double.parseDouble(value.toString().trim()));
			} catch (NumberFormatException e) {
				// Left out of the condition, as the base builder does with a number it cannot read.
				return null;
			}
		default:
			return null;
		}
	}

	/**
	 * The base builder still writes the text of string rules and searches into the SQL; MySQL reads a
	 * backslash there as an escape, so backslashes are doubled along with the quotes.
	 */
	@Override
	protected String escapeStringValue(String value) {
		return super.escapeStringValue(value.replace("\\", "\\\\"));
	}

	@Override
	protected String serializeFormattedNumberValue(String formattedValue) {
		return addParameter(Double.parseDouble(formattedValue));
	}

	@Override
	protected String serializeDateValue(Calendar value, boolean dateTime, boolean localTimeZone) {
		return addParameter(dateTime ? dateTimeFormatter.formatDateTime(value) : dateTimeFormatter.formatDate(value));
	}

	@Override
	protected String serializeDateTimeValue(Calendar value, boolean localTimeZone) {
		return addParameter(dateTimeFormatter.formatDateTime(value));
	}

	@Override
	protected String serializeTimeValue(Calendar value) {
		return addParameter(dateTimeFormatter.formatTime(value));
	}

	@Override
	protected String buildDateAggregationExpression(String columnIdentifier, int fiscalYearStartMonth, DashboardDateAggregationType aggregationType, boolean localTimeZone, DashboardDataType dashboardDataType) {
		String addMonths = "";
		if (FilterUtility.isValidFiscalYearStartMonth(fiscalYearStartMonth)) {
			// As in the other dialects: the date is shifted so the fiscal year starts in January,
			// truncated, and shifted back.
			if (aggregationType == DashboardDateAggregationType.YEAR) {
				String interval = " INTERVAL " + (13 - fiscalYearStartMonth) + " MONTH";
				columnIdentifier = "(" + columnIdentifier + " +" + interval + ")";
				addMonths = " -" + interval;
			} else if (aggregationType == DashboardDateAggregationType.SEMESTER || aggregationType == DashboardDateAggregationType.QUARTER) {
				String interval = " INTERVAL " + (fiscalYearStartMonth - 1) + " MONTH";
				columnIdentifier = "(" + columnIdentifier + " -" + interval + ")";
				addMonths = " +" + interval;
			}
		}

		switch (aggregationType) {
		case YEAR:
			return "MAKEDATE(YEAR(" + columnIdentifier + "), 1)" + addMonths;
		case SEMESTER:
			return "(MAKEDATE(YEAR(" + columnIdentifier + "), 1) + INTERVAL (FLOOR((MONTH(" + columnIdentifier + ") - 1) / 6) * 6) MONTH)" + addMonths;
		case QUARTER:
			return "(MAKEDATE(YEAR(" + columnIdentifier + "), 1) + INTERVAL ((QUARTER(" + columnIdentifier + ") - 1) * 3) MONTH)" + addMonths;
		case MONTH:
			return "(MAKEDATE(YEAR(" + columnIdentifier + "), 1) + INTERVAL (MONTH(" + columnIdentifier + ") - 1) MONTH)";
		case WEEK:
			// Weeks start on Monday, as in the other dialects.
			return "(DATE(" + columnIdentifier + ") - INTERVAL WEEKDAY(" + columnIdentifier + ") DAY)";
		case DAY:
			if (dashboardDataType == DashboardDataType.DATE) {
				return columnIdentifier;
			}
			return "DATE(" + columnIdentifier + ")";
		case HOUR:
		case MINUTE:
			// A TIME value is placed on a fixed date first, as the other dialects do.
			String timestamp = dashboardDataType == DashboardDataType.TIME ? "TIMESTAMP('2000-01-01', " + columnIdentifier + ")" : columnIdentifier;
			String minute = aggregationType == DashboardDateAggregationType.MINUTE ? "MINUTE(" + timestamp + ")" : "0";
			return "TIMESTAMP(DATE(" + timestamp + "), MAKETIME(HOUR(" + timestamp + "), " + minute + ", 0))";
		}
		return columnIdentifier;
	}

	@Override
	protected String getSqlAggregationFunction(DashboardAggregationType aggregationType) {
		// MySQL's STDDEV and VARIANCE are the population ones; the sample ones match the other dialects.
		if (aggregationType == DashboardAggregationType.ST_DEV) {
			return "STDDEV_SAMP";
		}
		if (aggregationType == DashboardAggregationType.VARIANCE) {
			return "VAR_SAMP";
		}
		return super.getSqlAggregationFunction(aggregationType);
	}

	@Override
	public boolean supportsPaging() {
		return true;
	}

	@Override
	public String getPagedQuery(int pageSize, int pageOffset) {
		return bind(super.getPagedQuery(pageSize, pageOffset) + " LIMIT " + pageSize + " OFFSET " + pageOffset);
	}
}
