/*
 * Fills the inherited default formatting settings with fixed values: no decimal places, grouping
 * separators on, "$" as the currency symbol and no MK formatting. It also sets the date, date-time
 * and time patterns and one date pattern for each aggregation level.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPMKFormattingType;

public class RevealFormattingDefaultSettings extends FormattingDefaultSettingsBase {
	public RevealFormattingDefaultSettings() {
		setDefaultDecimalPlaces(0);
		setDefaultGroupingSeparator(true);
		setDefaultCurrencySymbol("$");
		setDefaultMkFormat(CPMKFormattingType.NONE);

		setDefaultDateTimeFormat("dd-MMM-yyyy HH:mm");
		setDefaultDateFormat("dd-MMM-yyyy");
		setDefaultTimeFormat("HH:mm:ss");

		setDefaultAggregationYearFormat("yyyy");
		setDefaultAggregationSemesterFormat("yyyy-WW");
		setDefaultAggregationQuarterFormat("yyyy-QQ");
		setDefaultAggregationMonthFormat("MMM-yyyy");
		setDefaultAggregationDayFormat("dd-MMM-yyyy");
		setDefaultAggregationHourFormat("dd-MMM-yyyy HH:00");
		setDefaultAggregationMinuteFormat("dd-MMM-yyyy HH:mm");
		setDefaultAggregationTimeHourFormat("HH:00");
		setDefaultAggregationTimeMinuteFormat("HH:mm");
		// Week aggregation reuses the day pattern, so this line must come after the day format is
		// set; earlier, it would copy whatever value the base class held.
		setDefaultAggregationWeekFormat(getDefaultAggregationDayFormat());
	}
}
