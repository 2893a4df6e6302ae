package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Query builder for the SQLite tables the engine stores datasets in. The base builder already
 * writes SQLite expressions; here limits use " LIMIT x" and date, date-time and time values are
 * compared as the whole Unix epoch seconds the storage keeps.
 */
public class SqliteQueryBuilder extends SqlBaseQueryBuilder {

	public SqliteQueryBuilder(String tableName,
			ArrayList<Field> filtersList,
			IDataLayerContext dataLayerContext,
			IDataLayerRequestContext requestContext,
			SummarizationSpec summarization,
			DatasetMetadata metadata) {
		super(tableName, filtersList, dataLayerContext, requestContext, summarization, metadata);
		useAnsiSqlLimit = true;
	}

	@Override
	public String getSafeIdentifier(String identifier) {
		return NativeDataLayerUtility.getSafeSqliteIdentifier(identifier);
	}

	@Override
	protected String serializeDateValue(Calendar value, boolean dateTime, boolean localTimeZone) {
		return epochSeconds(value);
	}

	@Override
	protected String serializeDateTimeValue(Calendar value, boolean localTimeZone) {
		return epochSeconds(value);
	}

	@Override
	protected String serializeTimeValue(Calendar value) {
		return epochSeconds(value);
	}

	/**
	 * Rounded down as the storage does when it writes the value.
	 */
	private static String epochSeconds(Calendar value) {
		return Long.toString(DataLayerUtility.integerDivisionRoundingTowardsNegInf(value.getTimeInMillis(), 1000L));
	}
}
