/*
 * Produces the date parameters of a Facebook REST request and acts as the factory that builds one
 * instance per JSON parameter entry. The public process first finds a date filter: one on
 * "date_start", otherwise a custom range built from start and end dates in the data source item,
 * otherwise the "maximum" date preset, or an error for pivot-table source requests. It then picks
 * the date aggregation of the first fetched aggregation field, and the private process writes time
 * range, time increment or per-period range values into the shared urlParameterValues map.
 * buildUrl must run after process, because it only copies into the query the keys that process
 * stored.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.DateHelpers;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.XmlaPretenderUtils;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FacebookTimeRangesParameter extends RestApiRequestParameter implements RestApiRequestParameterFactory {
	/**
	 * Built once when the class loads and shared by every instance; its keys are the aggregation
	 * field names derived from DATE_FIELD.
	 */
	private static HashMap fieldNameToAggregation = XmlaPretenderUtils.fieldNameToAggregation(FacebookProviderModel.DATE_FIELD);

	private static boolean isDateAggregationField(String fieldName) {
		return fieldNameToAggregation.containsKey(fieldName);
	}

	public FacebookTimeRangesParameter() {
	}

	public FacebookTimeRangesParameter(HashMap entry) {
		super(entry);
	}

	@Override
	public RestApiRequestParameter restApiRequestParameter(HashMap json) {
		return new FacebookTimeRangesParameter(json);
	}

	@Override
	public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler) {
		Filter dateFilter = (Filter) buildUrlContext.getFiltersByFieldName().get(FacebookProviderModel.DATE_FIELD);
		if (dateFilter == null) {
			// Try to take the date filter from the data source item
			NativeTypedDictionary dsParams = buildUrlContext.getDataSourceItem().getParameters();
			Calendar startDate = (Calendar) dsParams.getObjectValue(XmlaPretenderUtils.START_DATE);
			Calendar endDate = (Calendar) dsParams.getObjectValue(XmlaPretenderUtils.END_DATE);
			
			// Both bounds must be present; a start date without an end date is treated as having
			// no dates at all.
			if (!NativeNullableUtility.isNullDateTime(startDate) && !NativeNullableUtility.isNullDateTime(endDate)) {
				// Wraps the stored dates in a custom-range rule filter so that the private process
				// handles them exactly as if the user had filtered.
				DateTimeFilter dtFilter = new DateTimeFilter();
				dtFilter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
				dtFilter.setRuleType(DashboardDateRuleType.CUSTOM_RANGE);
				dtFilter.setCustomDateRange(new DateRange());
				dtFilter.getCustomDateRange().setFrom(startDate);
				dtFilter.getCustomDateRange().setTo(endDate);
				
				dateFilter = dtFilter;
			} else if (!FacebookProviderModel.getPivotTableSourceDataRequestFlag(buildUrlContext.getDataSourceItem())){ // Pivot table source data requests require a date filter
				// Asks for the whole history instead of a range and returns at once, so no time
				// range or increment is written for this request.
				buildUrlContext.getUrlParameterValues().put(FacebookApiHelper.DATE_PRESET, "maximum");
				return true;
			}
		}
		// Reached only for a pivot-table source data request that has no filter and no stored
		// dates.
		if (dateFilter == null) {
			errorHandler.invoke(new ReportPlusError("The Date filter is required but missing."));
			return false;
		}

		boolean hasDateAggregation = false;
		// DAY is only a placeholder: it is overwritten whenever hasDateAggregation becomes true.
		DashboardDateAggregationType dateAggregationType = DashboardDateAggregationType.DAY;
		ArrayList<String> fieldsToFetch = buildUrlContext.getNamesOfFieldsToFetch();
		// Only the first aggregation field in the fetch list decides the grouping; any later ones
		// are ignored.
		for (String fieldName : fieldsToFetch) {
			if (FacebookTimeRangesParameter.isDateAggregationField(fieldName)) {
				hasDateAggregation = true;
				dateAggregationType = XmlaPretenderUtils.dateAggregation(FacebookTimeRangesParameter.fieldNameToAggregation,
						fieldName);
				break;
			}
		}
		process(dateFilter, hasDateAggregation, dateAggregationType, buildUrlContext);
		return true;
	}

	private void process(Filter filter, boolean hasDateAggregation, DashboardDateAggregationType dateAggregationType,
			BuildUrlContext buildUrlContext) {
		// Non-DATE parameters and filters that are not rule filters write nothing, yet the public
		// process still returns true.
		if (this.getType() == DashboardDataType.DATE && filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) {
			HashMap urlParameterValues = buildUrlContext.getUrlParameterValues();

			// Assumes any rule-type filter reaching this point is a DateTimeFilter; the rule is
			// resolved to concrete dates against the data layer and request contexts.
			DateTimeFilter dtFilter = (DateTimeFilter) filter;
			DateRange range = dtFilter.filterByRuleDateRange(buildUrlContext.getDataLayerContext(), buildUrlContext.getRequestContext());
			Calendar from = NativeNullableUtility.unwrapDateTime(range.getFrom());
			Calendar to = NativeNullableUtility.unwrapDateTime(range.getTo());

			if (!hasDateAggregation) {
				urlParameterValues.put(FacebookApiHelper.TIME_RANGE, FacebookApiHelper.formatDateRangeParam(from, to));
			} else if (dateAggregationType == DashboardDateAggregationType.DAY
					|| dateAggregationType == DashboardDateAggregationType.MONTH) {

				// Day grouping sends an increment of "1" and month grouping sends "monthly", so
				// both rely on one time range that the API splits.
				urlParameterValues.put(FacebookApiHelper.TIME_INCREMENT,
						dateAggregationType == DashboardDateAggregationType.DAY ? "1" : "monthly");
				urlParameterValues.put(FacebookApiHelper.TIME_RANGE, FacebookApiHelper.formatDateRangeParam(from, to));
			} else { // Specific time range for each possible period
				// Other groupings get one explicit range per period, each ending at the period's
				// last date, with the final one cut back to to.
				ArrayList ranges = new ArrayList();
				Calendar rangeFrom = from;
				while (NativeDataLayerUtility.compareDates(rangeFrom, to) <= 0) {
					Calendar rangeTo = DataLayerUtility.lastDateForPeriod(rangeFrom, dateAggregationType);
					if (DateHelpers.greaterThan(rangeTo, to)) {
						rangeTo = to;
					}
					ranges.add(FacebookApiHelper.formatDateRangeParam(rangeFrom, rangeTo));
					// The next period starts after rangeTo; once that start passes to, the loop
					// ends.
					rangeFrom = NativeDateUtility.addToUTCDate(rangeTo, 0, 0, 1, 0, 0, 0);
				}

				// Stored under this parameter's own name as a bracketed, comma-joined list, for
				// example "[r1,r2]" where each r is a formatted range.
				urlParameterValues.put(getParameterName(), "[" + ArrayUtility.join(ranges, ",") + "]");
			}
		}
	}

	@Override
	public void buildUrl(HashMap urlParameterValues, HashMap queryParameters) {
		FacebookTimeRangesParameter.addIfNotNull(urlParameterValues, queryParameters, this.getParameterName());
		FacebookTimeRangesParameter.addIfNotNull(urlParameterValues, queryParameters, FacebookApiHelper.TIME_INCREMENT);
		FacebookTimeRangesParameter.addIfNotNull(urlParameterValues, queryParameters, FacebookApiHelper.TIME_RANGE);
		FacebookTimeRangesParameter.addIfNotNull(urlParameterValues, queryParameters, FacebookApiHelper.DATE_PRESET);
	}

	private static void addIfNotNull(HashMap from, HashMap to, String key) {
		Object v = from.get(key);
		// Missing keys and null values are skipped, so parameters that were never set do not
		// appear in the query.
		if (v == null) {
			return;
		}
		to.put(key, v);
	}
}
