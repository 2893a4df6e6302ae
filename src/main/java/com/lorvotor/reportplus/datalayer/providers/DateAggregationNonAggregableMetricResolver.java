/*
 * Runs a provider load as one load per date period. It does so when the selected date field's
 * aggregation ranks below DAY and a selected field is flagged non-aggregatable by the caller's
 * predicate. In that case it removes the date field from a cloned request, turns the date filter
 * into a custom range, and walks the filter's full range period by period in processNextRange.
 * Each step calls performLoadData with the same request and an InsertDateFieldDataLoaderWrapper
 * that writes the period start back as the date column. Otherwise the call goes straight to
 * performLoadData.
 */
package com.lorvotor.reportplus.datalayer.providers;

import com.lorvotor.controls.Func__2;
import com.lorvotor.controls.Func__6;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DateAggregationNonAggregableMetricResolver
{
	private String dateFieldName;

	/**
	 * Raw map built once from dateFieldName by XmlaPretenderUtils. It is used to find the date
	 * field and its aggregation type.
	 */
	private HashMap fieldNameToAggregation;

	public DateAggregationNonAggregableMetricResolver(String dateFieldName)
	{
		this.dateFieldName = dateFieldName;
		this.fieldNameToAggregation = XmlaPretenderUtils.fieldNameToAggregation(dateFieldName);
	}

	/**
	 * performLoadData does the actual loading in both branches, and isNonAggregatableMetric is
	 * asked once per selected field name. The returned handle is the same one that
	 * processNextRange keeps pointing at each period's task.
	 */
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler, Func__6<IDataLayerContext, ProviderDataRequest, IDataLoader, DataLayerSuccessBlock, DataLayerErrorBlock, TaskHandle> performLoadData, Func__2<String, Boolean> isNonAggregatableMetric)
	{
		boolean needsSummarizationInProvider = false;

		// Yields a field only when its aggregation ordinal is lower than DAY's, as checked in
		// findDateFieldAggregation.
		Field aggregationDateField = findDateFieldAggregation(request.getSelectedFields(), DashboardDateAggregationType.DAY, this.fieldNameToAggregation);
		if (aggregationDateField != null && containsNonAggregatableMetrics(request.getSelectedFields(), isNonAggregatableMetric))
		{
			needsSummarizationInProvider = true;
		}

		if (needsSummarizationInProvider)
		{
			// The date column's position in the original selection. The wrapper reinserts the
			// column there after the provider returns rows without it.
			int dateFieldIndex = DashboardModelUtils.getFieldIndex(request.getSelectedFields(), aggregationDateField.getFieldName());
			InsertDateFieldDataLoaderWrapper customLoader = new InsertDateFieldDataLoaderWrapper(loader, dateFieldIndex, new TableSchemaColumn(aggregationDateField.getFieldName(), aggregationDateField.getFieldLabel(), DashboardModelUtils.getField(request.getSelectedFields(), aggregationDateField.getFieldName()).getFieldType()));

			TaskHandle th = new TaskHandle();

			ArrayList<Field> selectedFieldsCopy = DashboardModelUtils.cloneFieldList(request.getSelectedFields());
			// Removes by index, so the same position in the clone is the date field that the
			// wrapper will fill in.
			selectedFieldsCopy.remove(dateFieldIndex);

			ArrayList<Field> filtersCopy = DashboardModelUtils.cloneFieldList(request.getFilters());

			// customRequest is shared by every period and changed in place: its date filter and
			// its max rows are rewritten before each load.
			ProviderDataRequest customRequest = new ProviderDataRequest(request.getRequestContext(), null, request.getDataSource(), request.getDataSourceItem(), null, selectedFieldsCopy, filtersCopy, null, null);
			customRequest.setMaxRows(request.getMaxRows());

			Field filterField = DashboardModelUtils.getField(customRequest.getFilters(), dateFieldName);

			// The resolver needs the date filter to know which full range to split. Without it,
			// the error handler is called and the handle is returned with no load started.
			if (filterField == null)
			{
				errorHandler.invoke(new ReportPlusError("The date filter is missing"));
				return th;
			}
			// The cast assumes the filter on the date field is a DateTimeFilter.
			DateTimeFilter df = (DateTimeFilter)filterField.getFilter();
			// Resolves the original rule, such as a relative period, into concrete dates before
			// the rule is replaced below.
			DateRange range = df.filterByRuleDateRange(context, request.getRequestContext());
			Calendar fullRangeFrom = range.getFrom();
			Calendar fullRangeTo = range.getTo();

			// From here on, the filter's range is filled in by processNextRange before each
			// period's load.
			df.setRuleType(DashboardDateRuleType.CUSTOM_RANGE);
			df.setCustomDateRange(new DateRange());

			// Moves fullRangeFrom back by the same offset that processNextRange adds, so the first
			// period starts exactly at fullRangeFrom.
			Calendar currentRangeTo = NativeDateUtility.addToUTCDate(NativeNullableUtility.unwrapDateTime(fullRangeFrom), 0, 0, -1, 0, 0, 0);

			processNextRange(context, currentRangeTo, NativeNullableUtility.unwrapDateTime(fullRangeTo), XmlaPretenderUtils.dateAggregation(this.fieldNameToAggregation, aggregationDateField.getFieldName()), customLoader, customRequest, th, handler, errorHandler, performLoadData);

			return th;
		}
		else
		{
			return performLoadData.invoke(context, request, loader, handler, errorHandler);
		}
	}

	/**
	 * Stops at the first field the predicate flags. An empty list gives false.
	 */
	private static boolean containsNonAggregatableMetrics(ArrayList<Field> fields, Func__2<String, Boolean> isNonAggregatableMetric)
	{
		for(Field field : fields)
		{
			if (isNonAggregatableMetric.invoke(field.getFieldName()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * A null list or no date field gives null, as does a date field whose aggregation ordinal is
	 * not below aggregationType's.
	 */
	private static Field findDateFieldAggregation(ArrayList<Field> fieldList, DashboardDateAggregationType aggregationType, HashMap fieldNameToAggregation)
	{
		if (fieldList == null)
		{
			return null;
		}

		Field df = XmlaPretenderUtils.dateField(fieldList, fieldNameToAggregation);
		if (df == null)
		{
			return null;
		}

		DashboardDateAggregationType dateFieldAggregation = XmlaPretenderUtils.dateAggregation(fieldNameToAggregation, df.getFieldName());

		return (NativeDataLayerUtility.ordinal(dateFieldAggregation) < NativeDataLayerUtility.ordinal(aggregationType) ? df : null);
	}

	private void processNextRange(final IDataLayerContext context,final Calendar previousRangeTo,final Calendar fullRangeTo,final DashboardDateAggregationType dateAggregationType,final InsertDateFieldDataLoaderWrapper customLoader,final ProviderDataRequest customRequest,final TaskHandle th,final DataLayerSuccessBlock handler,final DataLayerErrorBlock errorHandler,final Func__6<IDataLayerContext, ProviderDataRequest, IDataLoader, DataLayerSuccessBlock, DataLayerErrorBlock, TaskHandle> performLoadData)
	{

		// Each period starts one step after the previous period's end.
		Calendar currentRangeFrom = NativeDateUtility.addToUTCDate(previousRangeTo, 0, 0, 1, 0, 0, 0);
		// Once the next start reaches or passes fullRangeTo, no loads remain. The wrapper is
		// finished, and the success handler runs only if finished returns true.
		if (NativeDataLayerUtility.compareDates(currentRangeFrom, fullRangeTo) >= 0)
		{
			if (!customLoader.finished(false, errorHandler))
			{
				return;
			}

			handler.invoke();
			return;
		}

		// Every row the wrapper writes for this period gets the period start as its date value.
		customLoader.setDateDimensionValue(currentRangeFrom);

		Calendar closureCurrentRangeTo = DataLayerUtility.lastDateForPeriod(currentRangeFrom, dateAggregationType);
		// The period ends at the end of the aggregation period, for example the last date of the
		// month for a monthly aggregation, clipped to fullRangeTo.
		final Calendar currentRangeTo = NativeDataLayerUtility.compareDates(closureCurrentRangeTo, fullRangeTo) < 0 ? closureCurrentRangeTo : fullRangeTo;

		// The wrapped loader's row count before this period's load, which is also the number of
		// rows already kept.
		final int rowsBeforePeriod = customLoader.getWrappedLoader().getRowCount();
		// Lowers the limit to what is still allowed. For example, a limit of 100 with 30 rows
		// loaded gives 70 for this period, and the success block adds the 30 back.
		if (!NativeNullableUtility.isNullInt(customRequest.getMaxRows()))
		{
			customRequest.setMaxRows(NativeNullableUtility.unwrapInt(customRequest.getMaxRows()) - rowsBeforePeriod);
		}

		// The filter object lives in customRequest, so changing its custom range here narrows the
		// next load to this period.
		Field field = DashboardModelUtils.getField(customRequest.getFilters(), this.dateFieldName);
		((DateTimeFilter)field.getFilter()).getCustomDateRange().setFrom(currentRangeFrom);
		((DateTimeFilter)field.getFilter()).getCustomDateRange().setTo(currentRangeTo);

		// The shared handle is set to each period's task in turn. On success the next period is
		// started from within the callback, so loads run one after another, never in parallel.
		th.setInternalTask(performLoadData.invoke(context, customRequest, customLoader, new DataLayerSuccessBlock()
		    {
		        public void invoke()
		        {
		            // Restore the request's full row limit before the next period lowers it again.
		            if (!NativeNullableUtility.isNullInt(customRequest.getMaxRows()))
		            {
		                customRequest.setMaxRows(NativeNullableUtility.unwrapInt(customRequest.getMaxRows()) + rowsBeforePeriod);
		            }
		            processNextRange(context, currentRangeTo, fullRangeTo, dateAggregationType, customLoader, customRequest, th, handler, errorHandler, performLoadData);
		        }
		}, errorHandler));
	}
}
