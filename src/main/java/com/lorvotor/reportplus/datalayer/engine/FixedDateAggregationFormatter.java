/*
 * Formats Calendar values as text with SimpleDateFormat instances that are cached per pattern,
 * each fixed to US English and to the zero-offset time zone from NativeDateUtility. Both public
 * methods choose a pattern and then delegate to the private formatDate. That method gets or
 * creates the formatter while holding the map's lock, then formats while holding that formatter's
 * own lock. A formatting failure is logged and yields null.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FixedDateAggregationFormatter extends FixedDateAggregationFormatterBase {
	/**
	 * Keyed by pattern string and owned by this instance, so formatters are shared only by callers
	 * of the same object; every read and write goes through ensureFormatter under this map's lock.
	 */
	private Map<String, SimpleDateFormat> dateFormatters;
	/**
	 * Set once by the static initializer and applied to every formatter when it is created.
	 */
	private static TimeZone utcTimeZone;

	public FixedDateAggregationFormatter() {
		dateFormatters = new HashMap<String, SimpleDateFormat>();
	}

	static {
		utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();
	}

	@Override
	public String formatDate(Calendar value, DashboardDataType type, DateFormattingSpec formatting, boolean useLocalTimeZone) {
		// Without a formatting spec, the pattern comes from the data type; for example, TIME gives
		// "HH:mm:ss".
		String dateFormat = (formatting == null) ? getDefaultDateFormatForType(type) : formatting.getDateFormat();
		return formatDate(value, dateFormat, useLocalTimeZone);
	}

	@Override
	public String formatAggregatedDate(Calendar value, DashboardDataType type, DashboardDateAggregationType aggregation) {
		String dateFormat = getDefaultDateAggregationFormat(type, aggregation);
		// Quarter and semester buckets are printed as full dates, replacing the base class
		// patterns for those two levels.
		if ((aggregation == DashboardDateAggregationType.QUARTER) || (aggregation == DashboardDateAggregationType.SEMESTER))
		{
			dateFormat = "yyyy-MM-dd";
		}

		return formatDate(value, dateFormat, false);
	}

	private String formatDate(Calendar value, String dateFormat, boolean useLocalTimeZone) {
		SimpleDateFormat formatter = ensureFormatter(dateFormat);
		// A SimpleDateFormat keeps mutable state, so concurrent calls that use the same pattern
		// run one at a time.
		synchronized (formatter) {
			try {
				return formatter.format(value.getTime());
			} catch (Exception exc) {
				// Any exception thrown inside the try, including the one from calling getTime on a
				// null Calendar, ends here, and the method returns null.
				NativeDataLayerUtility.logMessage("Failed to format aggregated date: " + exc);
			}
			return null;
		}
	}

	private SimpleDateFormat ensureFormatter(String dateFormat) {
		synchronized (dateFormatters) {
			SimpleDateFormat formatter = dateFormatters.get(dateFormat);
			// The first request for a pattern builds its formatter; a pattern that
			// SimpleDateFormat rejects throws from its constructor here, outside the try in
			// formatDate.
			if (formatter == null) {
				formatter = new SimpleDateFormat(dateFormat, new Locale("en", "US"));
				formatter.setTimeZone(utcTimeZone);
				dateFormatters.put(dateFormat, formatter);
			}
			return formatter;
		}
	}
}
