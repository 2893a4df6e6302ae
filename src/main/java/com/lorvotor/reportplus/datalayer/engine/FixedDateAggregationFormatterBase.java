/*
 * Supplies default SimpleDateFormat patterns, one keyed by date aggregation level and one by data
 * type, and declares the two formatting methods that a subclass implements.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;

import java.util.Calendar;

public abstract class FixedDateAggregationFormatterBase {
	protected static String getDefaultDateAggregationFormat(
			DashboardDataType type,
			DashboardDateAggregationType aggregation) {
		// For TIME fields, the hour and minute levels drop the date part; aggregation levels not
		// listed here return null.
		switch (aggregation) {
			case YEAR:
				return "yyyy";
			case SEMESTER:
				return "yyyy-WW";
			case QUARTER:
				return "yyyy-QQ";
			case MONTH:
				return "MMM-yyyy";
			case WEEK:
			case DAY:
				return "dd-MMM-yyyy";
			case HOUR:
				if (type == DashboardDataType.TIME) {
					return "HH:00";
				}
				return "dd-MMM-yyyy HH:00";
			case MINUTE:
				if (type == DashboardDataType.TIME) {
					return "HH:mm";
				}
				return "dd-MMM-yyyy HH:mm";
			default:
				return null;
		}
	}

	protected String getDefaultDateFormatForType(DashboardDataType type) {
		// DATE_TIME and TIME have their own patterns; every other type falls back to day, month
		// and year.
		switch (type) {
			case DATE_TIME:
				return "dd-MMM-yyyy HH:mm";
			case TIME:
				return "HH:mm:ss";
			default:
				return "dd-MMM-yyyy";
		}
	}

	public abstract String formatAggregatedDate(Calendar value, DashboardDataType type, DashboardDateAggregationType aggregation);
	public abstract String formatDate(Calendar value,
			DashboardDataType type,
			DateFormattingSpec formatting, boolean useLocalTimeZone);
}
