/*
 * Turns a tabular data request into an ordered list of transformations. The list starts with a
 * provider fetch, plain or aggregated, and is followed by calculated-field, external-service,
 * local filter, pivot or transpose steps. It also builds plans that list the distinct values of a
 * quick filter or a global filter. For each field, the planner asks the ITableDataProvider whether
 * filtering and sorting can run in the provider, and anything it cannot handle is left to a local
 * step. Spec fields are merged with binding fields, and the binding field wins unless the spec's
 * filter is ad hoc or both are date filters. Failures go to the DataLayerErrorBlock and end with a
 * null plan, and planning writes back into the request and into a global filter's spec.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.BigQueryMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingInputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingOutputField;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.ParameterBasedHierarchyGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.ParameterMapping;
import com.lorvotor.reportplus.dashboardmodel.QuickFilter;
import com.lorvotor.reportplus.dashboardmodel.ServiceAdditionalTable;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationDimensionField;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.SummarizationValueField;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.dashboardmodel.TabularGlobalFilter;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.FieldAggregationInfo;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ITableDataProvider;
import com.lorvotor.reportplus.datalayer.IXmlaDataServicePretender;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TabularDataServiceFieldDataRequest;
import com.lorvotor.reportplus.datalayer.TabularDataServiceGlobalFilterRequest;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValue;
import com.lorvotor.reportplus.datalayer.engine.expressions.ExpressionParser;
import com.lorvotor.reportplus.datalayer.engine.transformations.BigQueryModelRequestTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.CalculatedFieldsTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.ExternalServiceTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.FilterTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.GetAggregatedDataTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.GetDataTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.PivotTableTransformation;
import com.lorvotor.reportplus.datalayer.engine.transformations.TransposeTransformation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Stateless apart from the shared static logger, so one instance can plan any number of requests;
 * all field-routing helpers are static and are reused by other planners through the public ones.
 */
public class TabularQueryPlanner
{
	/**
	 * Shared by all instances; used only to report summarization fields that cannot be found in
	 * the spec.
	 */
	private static ILogger logger = LoggerFactory.getInstance().getLogger("TabularQueryPlanner");
	public TabularQueryPlanner()
	{
	}

	/**
	 * Builds the plan in a fixed order: provider fetch, then calculated or external-service steps,
	 * then either a local filter step (unsummarized) or a pivot step (summarized), or the
	 * transposed branch. It returns null after reporting an error, and a plan flagged as empty
	 * when there is nothing visible to show.
	 */
	public TabularQueryPlan plan(IDataLayerContext context, TabularDataServiceRequest request, DataLayerErrorBlock errorHandler)
	{
		final DataLayerErrorBlock capturedErrorHandler = errorHandler;
		// A missing cap unwraps to 0, which means no limit; only a positive row or cell cap turns
		// on remote sorting below.
		int maxRows = NativeNullableUtility.unwrapInt(request.getMaxRows(), 0);
		int maxCells = NativeNullableUtility.unwrapInt(request.getMaxCells(), 0);
		// For an unsummarized request with a cap, for example maxRows 100, getFilteredFields sends
		// sorted fields to the provider when it can sort, so ordering is applied before rows are
		// cut. Otherwise sorting stays in the local filter step.
		boolean requiresRemoteSorting = !DashboardModelUtils.isSummarized(request.getDataSpec().getSummarizationSpec()) && (maxRows > 0 || maxCells > 0);
		ITableDataProvider provider = request.getDataProvider();
		ArrayList transformations = new ArrayList<>();
		ExternalServiceTransformation externalServiceTransformation = getExternalServiceTransformation(request);
		ArrayList<Field> specFields = request.getDataSpec().getFields();
		ArrayList<Field> specTransposedFields = request.getDataSpec().getTransposedFields();
		// The check uses the field list that will be displayed: the transposed fields when the
		// spec is transposed, the ordinary fields otherwise. allFieldsHidden returns false for an
		// empty or null list, so an empty spec does not short-circuit here.
		if ((allFieldsHidden(specFields) && !request.getDataSpec().getIsTransposed()) || (allFieldsHidden(specTransposedFields) && request.getDataSpec().getIsTransposed()))
		{
			// A summarized spec can still produce values from hidden fields through its rows,
			// columns and values, so only unsummarized specs get the empty plan.
			if (!DashboardModelUtils.isSummarized(request.getDataSpec().getSummarizationSpec()))
			{
				TabularQueryPlan emptyPlan = new TabularQueryPlan();
				emptyPlan.setEmptyResult(true);
				return emptyPlan;
			}
		}

		boolean hasCalculatedFields = DashboardModelUtils.hasCalculatedFields(specFields);
		// Sorting orders calculated fields so that each one is computed after the fields it
		// references. The external service's outputs are included in that sort so that
		// dependencies on them are seen.
		ArrayList<Field> sortedCalculatedFields = hasCalculatedFields ? getSortedCalculatedFieldList(specFields, externalServiceTransformation, capturedErrorHandler) : null;
		// A null sort result means an expression could not be parsed or ordered; the error handler
		// was already passed to the sort, so the planner just stops.
		if (hasCalculatedFields && sortedCalculatedFields == null)
			return null;
		BaseDataSourceItem dsItem = request.getDataSpec().getDataSourceItem();
		ArrayList<Field> bindingFields = request.getBindingFields();
		boolean columnSelectionSupported = provider.isColumnSelectionSupported(request.getDataSource(), dsItem);
		SummarizationSpec capturedSummarization = request.getDataSpec().getSummarizationSpec();
		boolean isSummarized = DashboardModelUtils.isSummarized(capturedSummarization);
		boolean isSummarizedInProvider = false;
		// Aggregation moves into the provider only when the spec is summarized, the provider
		// implements ITableAggregationDataProvider and accepts this summarization, and no
		// dimension sorts by another field. Any one of these failing keeps the pivot local.
		if (isSummarized && isAggregationSupported(provider, request.getDataSource(), dsItem, capturedSummarization) && !capturedSummarization.isSortByFieldUsed())
		{
			isSummarizedInProvider = true;
			// Recorded on the request's execution info so that later stages and diagnostics know
			// that aggregation happened in the provider.
			request.getRequestContext().getExecutionInfo().setAggregationsInProvider(true);
		}

		GetDataTransformation getDataTransformation = isSummarizedInProvider ? new GetAggregatedDataTransformation() : new GetDataTransformation();
		// The same object seen through its aggregated type, so calculated fields can be handed to
		// it later; it is null whenever aggregation is local.
		GetAggregatedDataTransformation aggDataTransformation = isSummarizedInProvider ? (GetAggregatedDataTransformation)getDataTransformation : null;
		ArrayList<Field> selectedCalculatedFields;
		if (columnSelectionSupported)
		{
			// The summarization spec is withheld for transposed specs, so getSelectedFields then
			// selects by visibility, sorting and local filters instead of by summarization rows,
			// columns and values.
			ArrayList<Field> selectedFields = getSelectedFields(provider, request.getDataSource(), dsItem, specFields, bindingFields, request.getDataSpec().getIsTransposed() ? null : request.getDataSpec().getSummarizationSpec(), context, request.getRequestContext(), capturedErrorHandler);
			// Only non-calculated fields can be fetched; calculated ones are computed later from
			// their referenced columns, which getSelectedFields has already added.
			getDataTransformation.setSelectedFields(DashboardModelUtils.getNonCalculatedFields(selectedFields));
			selectedCalculatedFields = hasCalculatedFields ? DashboardModelUtils.getCalculatedFields(selectedFields) : null;
			// When every selected field is calculated, the provider selection would be empty, so
			// one real spec field is added to keep the fetch non-empty.
			if (hasCalculatedFields)
				ensureFieldForCalcs(getDataTransformation, request.getDataSpec());
		}
		else
		{
			// Without column selection the provider returns every column, so every calculated
			// field in the spec is computed.
			selectedCalculatedFields = hasCalculatedFields ? DashboardModelUtils.getCalculatedFields(specFields) : null;
		}

// Calculated fields cannot be filtered by the provider, so they are removed before asking which
// filters the provider will apply.
ArrayList<Field> providerFields = hasCalculatedFields ? DashboardModelUtils.getNonCalculatedFields(specFields) : specFields;
		// The false argument selects filters the provider supports, plus sorted fields when remote
		// sorting is required and supported.
		getDataTransformation.setFilters(getFilteredFields(provider, request.getDataSource(), dsItem, providerFields, bindingFields, false, context, request.getRequestContext(), requiresRemoteSorting));
		transformations.add(getDataTransformation);
		if (isSummarizedInProvider)
		{
			if (hasCalculatedFields)
			{
if (selectedCalculatedFields != null && selectedCalculatedFields.size() > 0)
				{
					// With provider aggregation, calculated fields are given to the aggregated
					// fetch instead of a separate local step. filterFields keeps the dependency
					// order of the sorted list, restricted to the selected fields.
					aggDataTransformation.setSelectedCalculatedFields(selectedCalculatedFields);
					aggDataTransformation.setSortedCalculatedFields(filterFields(sortedCalculatedFields, selectedCalculatedFields));
				}
			}
		}
		else
		{
			// Adds the calculated-field steps and the external-service step in the order
			// pre-service calcs, service, post-service calcs. It returns false only when a
			// calculated expression cannot be parsed.
			boolean ok = addCalcAndExternalTransformations(transformations, hasCalculatedFields, selectedCalculatedFields, sortedCalculatedFields, externalServiceTransformation, capturedErrorHandler);
			if (!ok)
				return null;
		}

if (isSummarized)
		{
			if (!isSummarizedInProvider)
			{
				// A local pivot needs every source row, so the provider's row cap must not
				// truncate the input to aggregation.
				getDataTransformation.setIgnoreMaxRows(true);
				boolean hasTotals = capturedSummarization.hasGrandTotals();
				if (hasTotals)
				{
					// The provider decides whether grand totals can be computed for the fetched
					// columns. Its error callback forwards the error only when totals are
					// mandatory, so optional totals fail silently.
					if (!provider.areTotalsSupported(request.getDataSource(), request.getDataSpec(), getDataTransformation.getSelectedFields(), new DataLayerErrorBlock() {

    public void invoke(ReportPlusError e) {
        if (!capturedSummarization.getOptionalTotals()) 
            capturedErrorHandler.invoke(e);
    }
}))
					{
						// Mandatory totals that cannot be computed abort the plan. Optional ones
						// are dropped by setting the row flag to true and passing that setter's
						// result to the column flag.
						if (!capturedSummarization.getOptionalTotals())
							return null;
						else
							capturedSummarization.setHideGrandTotalCol(capturedSummarization.setHideGrandTotalRow(true));
					}
				}
			}
		}
		else
		{
// Unsummarized data gets a local step that keeps only visible fields and applies the filters and
// sorts the provider did not take.
FilterTransformation filterTransformation = new FilterTransformation();
			filterTransformation.setSelectedFields(DashboardModelUtils.getVisibleFields(specFields));
			filterTransformation.setFilters(getFilteredFields(provider, request.getDataSource(), dsItem, specFields, bindingFields, true, context, request.getRequestContext(), requiresRemoteSorting));
			// The count of local filter fields is stored on the execution info for the request
			// context.
			request.getRequestContext().getExecutionInfo().setCountOfLocalFilterFields(filterTransformation.getFilters().size());
			if (filterTransformation.getFilters().size() > 0)
				getDataTransformation.setIgnoreMaxRows(true);
			transformations.add(filterTransformation);
		}

RequestContext requestContext = request.getRequestContext();
		if (!request.getDataSpec().getIsTransposed())
		{
			if (isSummarized)
			{
				PivotTableTransformation pivotTransformation = new PivotTableTransformation();
				if (isSummarizedInProvider)
				{
// This overload disables local sorting, allows calculated filters and skips fiscal-year handling,
// so the list holds only real filters that the provider cannot apply. Any such filter makes
// provider aggregation impossible.
ArrayList<Field> localFilters = getFilteredFields(provider, request.getDataSource(), dsItem, specFields, bindingFields, true, false, true, true, context, requestContext, requiresRemoteSorting);
					if (localFilters.size() > 0)
					{
capturedErrorHandler.invoke(new ReportPlusError("Local filters not supported for providers with aggregations"));
						return null;
					}

// With provider aggregation, the pivot receives every spec and binding field, merged with binding
// fields taking priority, rather than a filter subset.
pivotTransformation.setFilters(mergeFieldLists(specFields, bindingFields, context, requestContext));
				}
				else
				{
// For a local pivot, the arguments exclude sort-only fields and calculated fields from provider
// filtering, and keep fiscal-year fields, leaving the pivot with the filters the fetch did not
// apply.
pivotTransformation.setFilters(getFilteredFields(provider, request.getDataSource(), dsItem, specFields, bindingFields, true, false, false, false, context, requestContext, requiresRemoteSorting));
				}

// Binding fields are passed as null so the pivot's required fields come only from the spec:
// locally filtered fields, summarization dimensions and values, and references of calculated
// fields.
pivotTransformation.setRequiredFields(getSelectedFields(provider, request.getDataSource(), dsItem, specFields, null, request.getDataSpec().getSummarizationSpec(), context, requestContext, capturedErrorHandler));
				// Indexes of measures that cannot be aggregated; this list is non-empty only for
				// providers that implement IXmlaDataServicePretender.
				pivotTransformation.setNonAggregatableMeasures(getNonAggregatableMeasures(provider, request.getDataSpec().getSummarizationSpec(), dsItem));
				transformations.add(pivotTransformation);
			}
		}
		else
		{
TransposeTransformation transposeTransformation = new TransposeTransformation();

			// The transpose step must read the caller's cap before it is overwritten. From here on
			// the request itself carries MAX_ROWS + 1.
			transposeTransformation.setMaxRows(request.getMaxRows());
			// The row cap is set one above the transpose limit, so the transpose step can detect
			// that the source exceeded its limit.
			request.setMaxRows(TransposeTransformation.MAX_ROWS + 1);

			transformations.add(transposeTransformation);

// Calculated fields are recomputed from the transposed field list. In this branch the external
// service outputs are not part of the sort.
hasCalculatedFields = DashboardModelUtils.hasCalculatedFields(specTransposedFields);
			sortedCalculatedFields = hasCalculatedFields ? CalculatedFieldsTransformation.sortCalculatedFields(DashboardModelUtils.getCalculatedFields(specTransposedFields), capturedErrorHandler) : null;
			if (hasCalculatedFields && sortedCalculatedFields == null)
			{
				return null;
			}

if (columnSelectionSupported)
			{
				// The ternary always yields null here because the spec is transposed, so selection
				// ignores summarization.
				ArrayList<Field> selectedFields = getSelectedFields(provider, request.getDataSource(), dsItem, specTransposedFields, bindingFields, request.getDataSpec().getIsTransposed() ? null : request.getDataSpec().getSummarizationSpec(), context, requestContext, capturedErrorHandler);
				selectedCalculatedFields = hasCalculatedFields ? DashboardModelUtils.getCalculatedFields(selectedFields) : null;
			}
			else
			{
selectedCalculatedFields = hasCalculatedFields ? DashboardModelUtils.getCalculatedFields(specTransposedFields) : null;
			}

if (hasCalculatedFields)
			{
if (selectedCalculatedFields != null && selectedCalculatedFields.size() > 0)
				{
// Calculated fields for transposed data run after the transpose step, because they are added after
// it in the list.
CalculatedFieldsTransformation calcTransformation = new CalculatedFieldsTransformation(selectedCalculatedFields, filterFields(sortedCalculatedFields, selectedCalculatedFields));
					transformations.add(calcTransformation);
				}
			}

// Unsummarized transposed data is filtered only on filters whose field name also appears among the
// transposed fields.
if (!isSummarized && specTransposedFields != null)
			{
				FilterTransformation filterTransformation = new FilterTransformation();
				filterTransformation.setSelectedFields(DashboardModelUtils.getVisibleFields(specTransposedFields));
				filterTransformation.setFilters(new ArrayList<>());

				ArrayList<Field> filters = getFilteredFields(provider, request.getDataSource(), dsItem, specTransposedFields, bindingFields, true, context, requestContext, requiresRemoteSorting);

				if (filters.size() != 0)
				{
					ArrayList<Field> transposedFieldFilters = new ArrayList<>();
					// Nested scan comparing names. For example, filters [Region, Year] against
					// transposed fields [Year, Sales] keep only Year. A filter name repeated among
					// the transposed fields is added once per match.
					for (int i = 0; i < filters.size(); i++)
					{
						Field currentFilterField = filters.get(i);
						for (int j = 0; j < specTransposedFields.size(); j++)
						{
							Field currentTransposedField = specTransposedFields.get(j);
							if (currentFilterField.getFieldName().equals(currentTransposedField.getFieldName()))
							{
transposedFieldFilters.add(currentFilterField);
							}
						}
					}

if (transposedFieldFilters.size() > 0)
					{
filterTransformation.setFilters(transposedFieldFilters);
					}
				}

// The step is needed only to hide fields or to filter. When every transposed field is visible and
// no filter matches, it is left out of the list entirely.
if (filterTransformation.getSelectedFields().size() < specTransposedFields.size() || filterTransformation.getFilters().size() > 0)
				{
					transformations.add(filterTransformation);
				}
			}
			else if (isSummarized && specTransposedFields != null)
			{
				PivotTableTransformation pivotTransformation = new PivotTableTransformation();
				// For a summarized transposed spec, the pivot gets the local filters of the
				// transposed fields and requires the transposed fields that the summarization
				// uses.
				pivotTransformation.setFilters(getFilteredFields(provider, request.getDataSource(), dsItem, specTransposedFields, bindingFields, true, context, requestContext, requiresRemoteSorting));
				pivotTransformation.setRequiredFields(getSelectedFields(provider, request.getDataSource(), dsItem, specTransposedFields, null, request.getDataSpec().getSummarizationSpec(), context, requestContext, capturedErrorHandler));
				transformations.add(pivotTransformation);
			}

}

TabularQueryPlan plan = new TabularQueryPlan();
		plan.setTransformations(transformations);
		// Request transformations exist only when the first service table is a BigQuery ML task;
		// otherwise this is null.
		plan.setRequestTransformations(getRequestTransformations(request));
		return plan;
	}

	/**
	 * Returns Integer positions into the summarization's non-calculated value fields, not field
	 * names. For example, values [Sales, Ratio, Qty] where only Ratio is non-aggregatable give
	 * [1]. Providers other than IXmlaDataServicePretender always get an empty list.
	 */
	public static ArrayList getNonAggregatableMeasures(ITableDataProvider provider, SummarizationSpec summarizationSpec, BaseDataSourceItem dsi)
	{
		if (!(provider instanceof IXmlaDataServicePretender))
		{
			return new ArrayList<>();
		}

ArrayList list = new ArrayList<>();
		IXmlaDataServicePretender dataPretenderProvider = (IXmlaDataServicePretender)provider;

ArrayList<SummarizationValueField> nonCalculatedVFields = summarizationSpec.getNonCalculatedValueFields();
		for (int i = 0; i < nonCalculatedVFields.size(); i++)
		{
			SummarizationValueField vf = nonCalculatedVFields.get(i);
			if (isNonAggregatableMeasure(dataPretenderProvider, dsi, vf.getFieldName()))
			{
				list.add(i);
			}
		}

return list;
	}

	private static boolean isNonAggregatableMeasure(IXmlaDataServicePretender provider, BaseDataSourceItem dsi, String fieldName)
	{
		FieldAggregationInfo aggInfo = provider.getFieldAggregationInfo(dsi, fieldName);
		// Missing aggregation info counts as non-aggregatable, so an unknown measure is never
		// aggregated.
		return aggInfo == null || !aggInfo.getAggregatable();
	}

	/**
	 * True on the first measure that is non-aggregatable or has no aggregation info; an empty list
	 * gives false.
	 */
	public static boolean containsNonAggregatableMeasure(IXmlaDataServicePretender provider, ArrayList<Field> measureList, BaseDataSourceItem dsi)
	{
		for (Field measure : measureList)
		{
			if (isNonAggregatableMeasure(provider, dsi, measure.getFieldName()))
			{
				return true;
			}
		}

return false;
	}

	private boolean addCalcAndExternalTransformations(ArrayList transformations, boolean hasCalculatedFields, ArrayList<Field> selectedCalculatedFields, ArrayList<Field> sortedCalculatedFields, ExternalServiceTransformation externalServiceTransformation, DataLayerErrorBlock errorHandler)
	{
		// The external step is added even when no calculated fields are selected; only calculated
		// fields are split around it.
		if (hasCalculatedFields == true && (selectedCalculatedFields != null && selectedCalculatedFields.size() > 0))
		{
			if (externalServiceTransformation != null)
			{
				ArrayList calcLists = splitCalculatedFieldsForExternalTransformation(selectedCalculatedFields, externalServiceTransformation, errorHandler);
				if (calcLists == null)
				{
					return false;
				}

// Index 0 holds the fields computed before the service and index 1 those computed after it, as
// built by the split method.
ArrayList<Field> selectedCalculatedFieldsPre = (ArrayList<Field>)calcLists.get(0);
				ArrayList<Field> selectedCalculatedFieldsPost = (ArrayList<Field>)calcLists.get(1);

// An empty pre or post list adds no calculated step, so the result may be just the service step
// followed by one calc step, or the reverse.
if (selectedCalculatedFieldsPre.size() > 0)
				{
CalculatedFieldsTransformation calcTransformation = new CalculatedFieldsTransformation(selectedCalculatedFieldsPre, filterFields(sortedCalculatedFields, selectedCalculatedFieldsPre));
					transformations.add(calcTransformation);
				}

transformations.add(externalServiceTransformation);
				if (selectedCalculatedFieldsPost.size() > 0)
				{
CalculatedFieldsTransformation calcTransformation = new CalculatedFieldsTransformation(selectedCalculatedFieldsPost, filterFields(sortedCalculatedFields, selectedCalculatedFieldsPost));
					transformations.add(calcTransformation);
				}
			}
			else
			{
// Without an external service, one calculated step computes every selected calculated field, in
// the dependency order of the sorted list.
CalculatedFieldsTransformation calcTransformation = new CalculatedFieldsTransformation(selectedCalculatedFields, filterFields(sortedCalculatedFields, selectedCalculatedFields));
				transformations.add(calcTransformation);
			}
		}
		else if (externalServiceTransformation != null)
		{
			transformations.add(externalServiceTransformation);
		}

return true;
	}

	/**
	 * Returns a two-element list: index 0 holds the calculated fields computed before the external
	 * service, index 1 those after it. A field goes after the service when it references any
	 * "alias.output" column or another field placed after it. Returns null when an expression
	 * cannot be parsed.
	 */
	private ArrayList splitCalculatedFieldsForExternalTransformation(ArrayList<Field> fields, ExternalServiceTransformation externalServiceTransformation, DataLayerErrorBlock errorHandler)
	{
// Service outputs are referenced in expressions as alias.resultColumn. For example, alias svc with
// output Score is referenced as svc.Score.
String alias = externalServiceTransformation.getTableAlias();
		ArrayList<String> externalFields = new ArrayList<>();
for (DataProcessingOutputField of : externalServiceTransformation.getDataProcessingTask().getOutputFields())
		{
externalFields.add(alias + "." + of.getResultColumnName());
		}

ArrayList<Field> preFields = new ArrayList<>();
		ArrayList<Field> postFields = new ArrayList<>();
		for (Field f : fields)
		{
			// A null reference list means the parser failed and reported through the handler, so
			// the split fails as a whole.
			ArrayList<String> refs = ExpressionParser.getReferencedColumns(f.getExpression(), errorHandler);
			if (refs == null)
			{
				return null;
			}

if (isIntersected(refs, externalFields))
			{
postFields.add(f);
				// The field's own name joins the set of post-service names, so later fields in the
				// list that reference it also move after the service in this first pass.
				externalFields.add(f.getFieldName());
			}
			else
			{
preFields.add(f);
			}
		}

		// Fields depending on fields placed after the service must also run after it.
		boolean moved = true;
		// The first pass misses a field that references a post field appearing later in the list.
		// For example, A referencing B and B referencing svc.Score: pass one puts A in pre and B
		// in post, and this loop then moves A to post. The loop repeats until a full scan moves
		// nothing.
		while (moved)
		{
			moved = false;
			for (int i = 0; i < preFields.size(); i++)
			{
				Field f = preFields.get(i);
				if (isIntersected(ExpressionParser.getReferencedColumns(f.getExpression(), errorHandler), externalFields))
				{
					preFields.remove(i);
					// Stepping the index back compensates for the removal, so the element that
					// shifted into slot i is not skipped.
					i--;
					postFields.add(f);
					externalFields.add(f.getFieldName());
					moved = true;
				}
			}
		}

ArrayList result = new ArrayList<>();
		result.add(preFields);
		result.add(postFields);
		return result;
	}

	/**
	 * True when any string appears in both lists, compared with equals; two empty lists give
	 * false.
	 */
	private static boolean isIntersected(ArrayList<String> a, ArrayList<String> b)
	{
		for (String sa : a)
		{
			for (String sb : b)
			{
				if (sa.equals(sb))
					return true;
			}
		}

return false;
	}

	private ArrayList<Field> getSortedCalculatedFieldList(ArrayList<Field> specFields, ExternalServiceTransformation externalTransformation, DataLayerErrorBlock errorHandler)
	{
		ArrayList<Field> calcFields = DashboardModelUtils.getCalculatedFields(specFields);
		if (externalTransformation != null)
		{
			addExternalServiceOutputAsCalcFields(calcFields, externalTransformation.getDataProcessingTask(), externalTransformation.getTableAlias());
		}

ArrayList<Field> sortedCalcFields = CalculatedFieldsTransformation.sortCalculatedFields(calcFields, errorHandler);
		if (sortedCalcFields == null)
			return null;
		// The synthetic output fields are recognised by their table alias and dropped after
		// sorting, so the result holds only real calculated fields, in dependency order.
		if (externalTransformation != null)
		{
			String tableAlias = externalTransformation.getTableAlias();
			ArrayList<Field> realCalcFields = new ArrayList<>();
			for (Field f : sortedCalcFields)
			{
				if (f.getTableAlias() != null && f.getTableAlias().equals(tableAlias))
				{
continue;
				}

realCalcFields.add(f);
			}

return realCalcFields;
		}
		else
		{
return sortedCalcFields;
		}
	}

	/**
	 * Each service output becomes a calculated field named alias.result column, whose expression
	 * references every service input. For example, inputs X and Y give "[X]+[Y]", so sorting
	 * places outputs after their inputs. With no inputs the expression stays null.
	 */
	private void addExternalServiceOutputAsCalcFields(ArrayList<Field> calcFields, DataProcessingTask dataTask, String alias)
	{
String referenceExpression = null;
		for (DataProcessingInputField f : dataTask.getInputFields())
		{
String refText = "[" + f.getResultColumnName() + "]";
			if (referenceExpression == null)
			{
referenceExpression = refText;
			}
			else
			{
referenceExpression = referenceExpression + "+" + refText;
			}
		}

for (DataProcessingOutputField of : dataTask.getOutputFields())
		{
			Field ff = new Field();
			ff.setFieldName(alias + "." + of.getResultColumnName());
			ff.setFieldType(of.getDataType());
			ff.setIsCalculated(true);
			ff.setExpression(referenceExpression);
			ff.setTableAlias(alias);
			calcFields.add(ff);
		}
	}

	/**
	 * Lists distinct values of one field for a quick filter or a plain field request. When the
	 * provider can return distinct values directly, the plan carries a provider request; otherwise
	 * it carries a fetch, optional transpose and calculation, and a local filter selecting only
	 * that field. It returns null on an unknown field or a calculation error.
	 */
	public TabularFieldValuesQueryPlan planQuickFilter(IDataLayerContext context, TabularDataServiceFieldDataRequest request, int maxRows, DataLayerErrorBlock errorHandler)
	{
		ITableDataProvider provider = request.getDataProvider();
		String fieldName = request.getFieldName();
		String searchTerm = request.getSearchTerm();
		// Binding fields apply only to quick filters; for other field requests both bindings and
		// candidate filters are empty.
		ArrayList<Field> bindingFields = request.getIsQuickFilter() ? request.getBindingFields() : null;
		TabularDataSpec spec = request.getDataSpec();
		BaseDataSourceItem dsItem = request.getDataSpec().getDataSourceItem();

ArrayList<Field> fields = request.getIsQuickFilter() ? getQuickFilterCandidateFilters(spec, fieldName) : new ArrayList<>();
		ArrayList<Field> providerFilters;
		ArrayList<Field> localFilters;
		boolean needsLocalProcessing;
		// Transposed data cannot be filtered by the provider, so every candidate filter is applied
		// locally after the transpose.
		if (spec.getIsTransposed())
		{
providerFilters = null;
			localFilters = fields;
			needsLocalProcessing = true;
		}
		else
		{
providerFilters = getFilteredFields(provider, request.getDataSource(), dsItem, fields, bindingFields, false, context, request.getRequestContext(), false);
			localFilters = getFilteredFields(provider, request.getDataSource(), dsItem, fields, bindingFields, true, context, request.getRequestContext(), false);
			needsLocalProcessing = localFilters != null && localFilters.size() > 0;
		}

TabularFieldValuesQueryPlan plan = new TabularFieldValuesQueryPlan();
		plan.setMaxRows(maxRows);
		plan.setField(getField(spec, fieldName));
		if (plan.getField() == null)
		{
errorHandler.invoke(new ReportPlusError("Field not found: " + fieldName));
			return null;
		}

boolean isCalculated = plan.getField().getIsCalculated() && plan.getField().getExpression() != null;
		// The provider path needs a non-calculated field, no local filtering and provider support
		// for distinct values on this field.
		if (!isCalculated && !needsLocalProcessing && provider.isDistinctSupported(request.getDataSource(), dsItem, plan.getField()))
		{
ProviderFieldDataRequest fieldRequest = new ProviderFieldDataRequest(request.getRequestContext(), request.getWidgetId(), request.getDataSource(), spec.getDataSourceItem(), request.getCacheSettings(), providerFilters, fieldName, plan.getField().getFieldType(), searchTerm, true, spec.getFields(), spec.getAdditionalTables());
			fieldRequest.setMaxRows(plan.getMaxRows());

plan.setResolvedByProvider(true);
			plan.setProviderRequest(fieldRequest);
		}
		else
		{
			// The search term becomes a contains filter only for string fields. The filter is
			// added both to fields and to whichever side, provider or local, supports it.
			if (searchTerm != null)
			{
Field filter = getSearchTermFilter(spec, fieldName, searchTerm);
				if (filter != null)
				{
fields.add(filter);
					if (provider.isFilterSupported(request.getDataSource(), dsItem, filter, filter.getFilter()))
					{
						if (providerFilters == null)
							providerFilters = new ArrayList<Field>();
providerFilters.add(filter);
					}
					else
					{
						if (localFilters == null)
							localFilters = new ArrayList<Field>();
localFilters.add(filter);
					}
				}
			}

// Calculated fields among the local filters must be computed before the local filter can test
// them.
ArrayList<Field> calcFields = DashboardModelUtils.getCalculatedFields(localFilters);
			// A search on a calculated field already put the field among the local filters
			if (isCalculated && DashboardModelUtils.getField(calcFields, plan.getField().getFieldName()) == null)
			{
				calcFields.add(plan.getField());
			}

ArrayList<Field> providerSelectedFields = new ArrayList<>();
			// A calculated target field is computed locally, so it is not asked of the provider.
			if (!isCalculated)
				providerSelectedFields.add(plan.getField());

if (calcFields.size() > 0)
			{
ArrayList<Field> activeFields = DashboardModelUtils.getActiveFields(spec);
				// Adds every field referenced by the calculated fields, directly or through other
				// calculated fields, to the provider selection. It returns false when an
				// expression cannot be parsed.
				boolean ok = addCalculationRequiredFields(activeFields, calcFields, providerSelectedFields, errorHandler);
				if (!ok)
					return null;
				// Calculated references are moved from the provider selection to the local calculation list
				int cnt = providerSelectedFields.size();
				// The count and index are decreased together after each removal, so the next field
				// is not skipped and the loop stops at the shrunken size.
				for (int i = 0; i < cnt; i++)
				{
					Field field = providerSelectedFields.get(i);
					if (field.getIsCalculated())
					{
calcFields.add(field);
						providerSelectedFields.remove(i);
						cnt -= 1;
						i -= 1;
					}
				}
			}

ArrayList<Field> finalSelectedFields = new ArrayList<>();
			finalSelectedFields.add(plan.getField());

ArrayList transformations = new ArrayList<>();
			GetDataTransformation getDataTransformation = new GetDataTransformation();
			boolean columnSelectionSupported = provider.isColumnSelectionSupported(request.getDataSource(), request.getDataSpec().getDataSourceItem());
			// Column selection is skipped for transposed data, so the provider returns all columns
			// for the transpose.
			if (columnSelectionSupported && !spec.getIsTransposed())
			{
				if (localFilters != null && localFilters.size() > 0)
				{
					for (Field field : localFilters)
					{
						if (DashboardModelUtils.getField(providerSelectedFields, field.getFieldName()) == null)
						{
providerSelectedFields.add(field);
						}
					}
				}

// Selected fields that are not provider filters are replaced by copies with no filter, so the
// provider applies only filters in providerFilters.
removeExcessFilters(providerSelectedFields, providerFilters);

getDataTransformation.setSelectedFields(DashboardModelUtils.getNonCalculatedFields(providerSelectedFields));
				if (calcFields.size() > 0)
				{
// Keeps the provider selection non-empty when all referenced fields were calculated.
ensureFieldForCalcs(getDataTransformation, request.getDataSpec());
				}
			}

getDataTransformation.setFilters(providerFilters);
			transformations.add(getDataTransformation);
			if (spec.getIsTransposed())
			{
TransposeTransformation transposeTransformation = new TransposeTransformation();
				transposeTransformation.setMaxRows(request.getMaxRows());

// Unlike plan, which raises the request's cap, this raises the plan's own cap one above the
// transpose limit, while the transpose keeps the caller's cap.
plan.setMaxRows(TransposeTransformation.MAX_ROWS + 1);

transformations.add(transposeTransformation);
			}

if (calcFields.size() > 0)
			{
ArrayList<Field> sortedCalcFields = CalculatedFieldsTransformation.sortCalculatedFields(calcFields, errorHandler);
				if (sortedCalcFields == null)
				{
					return null;
				}

// The calculated step receives the unsorted list plus the dependency-sorted copy.
CalculatedFieldsTransformation calcTransformation = new CalculatedFieldsTransformation(calcFields, sortedCalcFields);
				transformations.add(calcTransformation);
			}

FilterTransformation filterTransformation = new FilterTransformation();
			// The last step narrows each row to the requested field, so any filter or calculation
			// columns are removed after use.
			filterTransformation.setSelectedFields(finalSelectedFields);
			filterTransformation.setFilters(localFilters);
			transformations.add(filterTransformation);

plan.setResolvedByProvider(false);
			plan.setTransformations(transformations);
		}

return plan;
	}

	/**
	 * Works in place on the list slots. Fields whose names are not among the filters, or all
	 * fields when filters is null, are swapped for copies with the filter cleared, so the original
	 * Field objects keep their filters.
	 */
	private static void removeExcessFilters(ArrayList<Field> providerSelectedFields, ArrayList<Field> filters)
	{
		for (int i = 0; i < providerSelectedFields.size(); i++)
		{
			Field f = providerSelectedFields.get(i);
			if (filters == null || DashboardModelUtils.getField(filters, f.getFieldName()) == null)
			{
f = new Field(f);
				f.setFilter(null);
				providerSelectedFields.set(i, f);
			}
		}
	}

	/**
	 * Only an empty selection is changed. The first non-calculated spec field is appended to the
	 * transformation's own list, which must therefore be non-null; if every spec field is
	 * calculated, nothing is added.
	 */
	private void ensureFieldForCalcs(GetDataTransformation transformation, TabularDataSpec dataSpec)
	{
		if (transformation.getSelectedFields().size() == 0)
		{
Field field = null;
			for (int i = 0; i < dataSpec.getFields().size(); i++)
			{
				if (!dataSpec.getFields().get(i).getIsCalculated())
				{
field = dataSpec.getFields().get(i);
					break;
				}
			}

if (field != null)
			{
transformation.getSelectedFields().add(field);
			}
		}
		else
		{
return;
		}
	}

	/**
	 * Lists distinct values of a global filter's selected field, optionally with extra required
	 * columns and parameter-based hierarchy expansion. The filters set here are written onto the
	 * global filter's own spec fields, which are then split into provider and local filters. It
	 * returns null when the selected field is not active in the spec.
	 */
	public TabularFieldValuesQueryPlan planGlobalFilter(IDataLayerContext context, TabularDataServiceGlobalFilterRequest request, int maxRows, DataLayerErrorBlock errorHandler)
	{
		ITableDataProvider provider = request.getDataProvider();
		TabularGlobalFilter globalFilter = request.getGlobalFilter();
		String selectedFieldName = globalFilter.getSelectedFieldName();

TabularDataSpec spec = globalFilter.getDataSpec();
		String searchTerm = request.getSearchTerm();
		ArrayList<Field> bindingFields = null;
		BaseDataSourceItem dsItem = request.getGlobalFilter().getDataSpec().getDataSourceItem();

ArrayList<Field> fields = spec.getFields();
		// Required fields other than the selected one; null when none remain, which also means no
		// additional columns are fetched.
		ArrayList<String> additionalFields = getGlobalFilterAdditionalFields(request.getRequiredFields(), selectedFieldName);

TabularFieldValuesQueryPlan plan = new TabularFieldValuesQueryPlan();
		if (globalFilter instanceof ParameterBasedHierarchyGlobalFilter)
		{
// Writes the deepest expansion values into the data source item's parameters before planning, so
// the provider request reflects the expanded level.
applyExpansionParameters(spec, (ParameterBasedHierarchyGlobalFilter)globalFilter, request.getExpansionPath());
			plan.setHierarchical(true);
		}

// When selected values are requested, the selected field is filtered to the global filter's own
// selection. Otherwise a dynamic filter is narrowed by the selections of compatible earlier global
// filters.
if (request.getReturnSelectedValues())
		{
Field selectedField = DashboardModelUtils.getField(fields, selectedFieldName);
			if (selectedField != null)
			{
ArrayList<FilterValue> selectedValues = BindingSupport.getFilterValueListFromGlobalFilterSelectedItems(selectedFieldName, globalFilter.getSelectedItems());
				Filter filter = BindingSupport.createFilterFromSelectedValues(selectedField.getFieldType(), selectedValues);
				selectedField.setFilter(filter);
			}
		}
		else if (globalFilter.getIsDynamic())
		{
ArrayList<GlobalFilter> previousFilters = getPreviousGlobalFiltersForDynamicFiltering(globalFilter, request);
			for (GlobalFilter preGf : previousFilters)
			{
				// Previous filters are cast to TabularGlobalFilter; each one narrows the matching
				// field of this spec to its selected items, and previous filters whose field is
				// not in this spec are ignored.
				TabularGlobalFilter prevGlobalFilter = (TabularGlobalFilter)preGf;
Field fieldToFilter = DashboardModelUtils.getField(fields, prevGlobalFilter.getSelectedFieldName());
				if (fieldToFilter != null)
				{
ArrayList<FilterValue> selectedValues = BindingSupport.getFilterValueListFromGlobalFilterSelectedItems(prevGlobalFilter.getSelectedFieldName(), prevGlobalFilter.getSelectedItems());
					Filter filter = BindingSupport.createFilterFromSelectedValues(fieldToFilter.getFieldType(), selectedValues);
					fieldToFilter.setFilter(filter);
				}
			}
		}

ArrayList<Field> providerFilters = getFilteredFields(provider, request.getDataSource(), dsItem, fields, bindingFields, false, context, request.getRequestContext(), false);
		ArrayList<Field> localFilters = getFilteredFields(provider, request.getDataSource(), dsItem, fields, bindingFields, true, context, request.getRequestContext(), false);
		boolean needsLocalProcessing = localFilters != null && localFilters.size() > 0;
		// Additional columns force local processing when the provider cannot return distinct
		// values together with extra fields.
		if (!needsLocalProcessing && additionalFields != null && !provider.isDistinctWithAdditionalFieldsSupported(request.getDataSource(), spec.getDataSourceItem()))
		{
needsLocalProcessing = true;
		}

plan.setMaxRows(maxRows);
		plan.setField(getField(spec, selectedFieldName));
		if (plan.getField() == null)
		{
errorHandler.invoke(new ReportPlusError("Field not found: " + selectedFieldName));
			return null;
		}

if (needsLocalProcessing || !provider.isDistinctSupported(request.getDataSource(), dsItem, plan.getField()))
		{
			if (searchTerm != null)
			{
Field searchTermFilter = getSearchTermFilter(spec, selectedFieldName, searchTerm);
				if (searchTermFilter != null)
				{
// fields is the spec's own list, so the search filter is appended to the global filter's data spec
// as well as to the provider or local filter list.
fields.add(searchTermFilter);
					if (provider.isFilterSupported(request.getDataSource(), dsItem, searchTermFilter, searchTermFilter.getFilter()))
					{
						providerFilters.add(searchTermFilter);
					}
					else
					{
localFilters.add(searchTermFilter);
					}
				}
			}

ArrayList<Field> selectedFields = new ArrayList<>();
			selectedFields.add(plan.getField());
			if (additionalFields != null)
			{
				for (String f : additionalFields)
				{
Field field = DashboardModelUtils.getField(fields, f);
					if (field != null)
					{
selectedFields.add(field);
					}
				}
			}

ArrayList transformations = new ArrayList<>();
			GetDataTransformation getDataTransformation = new GetDataTransformation();
			boolean columnSelectionSupported = provider.isColumnSelectionSupported(request.getDataSource(), spec.getDataSourceItem());
			// Provider selection holds the selected and additional fields plus every local filter
			// field, so the local filter step has the columns it tests.
			if (columnSelectionSupported)
			{
ArrayList<Field> providerSelectedFields = new ArrayList<>();
				for (Field sf : selectedFields)
					providerSelectedFields.add(sf);
				if (localFilters != null && localFilters.size() > 0)
				{
					for (Field field : localFilters)
					{
						if (DashboardModelUtils.getField(providerSelectedFields, field.getFieldName()) == null)
						{
providerSelectedFields.add(field);
						}
					}
				}

removeExcessFilters(providerSelectedFields, providerFilters);

getDataTransformation.setSelectedFields(DashboardModelUtils.getNonCalculatedFields(providerSelectedFields));
			}

getDataTransformation.setFilters(providerFilters);
			transformations.add(getDataTransformation);

FilterTransformation filterTransformation = new FilterTransformation();
			filterTransformation.setSelectedFields(selectedFields);
			filterTransformation.setFilters(localFilters);
			transformations.add(filterTransformation);

plan.setResolvedByProvider(false);
			plan.setTransformations(transformations);
			// The additional field names travel with the plan so that the result can be read back
			// with those extra columns.
			plan.setAdditionalSelectedFields(additionalFields);
		}
		else
		{
// Sorting of the distinct values follows the global filter's sort-by-label setting, whereas the
// quick filter path always passes true.
ProviderFieldDataRequest fieldRequest = new ProviderFieldDataRequest(request.getRequestContext(), globalFilter.getId(), request.getDataSource(), spec.getDataSourceItem(), request.getCacheSettings(), providerFilters, selectedFieldName, plan.getField().getFieldType(), searchTerm, globalFilter.getSortByLabel(), spec.getFields(), spec.getAdditionalTables());
			fieldRequest.setMaxRows(plan.getMaxRows());
			fieldRequest.setAdditionalSelectedFields(additionalFields);

plan.setResolvedByProvider(true);
			plan.setProviderRequest(fieldRequest);
		}

return plan;
	}

	/**
	 * Shortcut for a selected-values string filter; the rule type is NONE and no rule value is
	 * set.
	 */
	public void addStringFilterByValueToField(Field field, ArrayList<FilterValue> selectedValues)
	{
		addStringFilterToField(field, DashboardFilterEnumType.SELECTED_VALUES, DashboardStringRuleType.NONE, null, selectedValues);
	}

	/**
	 * A null field is ignored. Selected values are stored only for SELECTED_VALUES; for any other
	 * filter type the rule is stored, and the value only when the rule is not NONE. The new filter
	 * replaces any filter the field had.
	 */
	public void addStringFilterToField(Field field, DashboardFilterEnumType filterType, DashboardStringRuleType ruleType, String value, ArrayList<FilterValue> selectedValues)
	{
		if (field != null)
		{
			StringFilter filter = new StringFilter();
			filter.setFilterType(filterType);
			if (filterType == DashboardFilterEnumType.SELECTED_VALUES)
			{
				filter.setSelectedValues(selectedValues);
			}
			else
			{
				filter.setRuleType(ruleType);
				if (ruleType != DashboardStringRuleType.NONE)
				{
					filter.setValue(value);
				}
			}

field.setFilter(filter);
		}
	}

	/**
	 * Only providers implementing ITableAggregationDataProvider can aggregate, and each one
	 * decides per data source item and summarization.
	 */
	private static boolean isAggregationSupported(ITableDataProvider provider, BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization)
	{
		if (provider instanceof ITableAggregationDataProvider)
		{
			ITableAggregationDataProvider ap = (ITableAggregationDataProvider)provider;
			return ap.isAggregationSupported(ds, dsItem, summarization);
		}

return false;
	}

	private ArrayList<GlobalFilter> getPreviousGlobalFiltersForDynamicFiltering(GlobalFilter currentGlobalFilter, TabularDataServiceGlobalFilterRequest request)
	{
		return DashboardModelUtils.getPreviousCompatibleGlobalFilters(request.getGlobalFilters(), currentGlobalFilter);
	}

	/**
	 * Changes nothing unless the filter defines expansion parameters and the path is non-empty.
	 * Each mapping with a field name copies that field's value from the last path entry; a missing
	 * or NaN number removes the parameter. Mappings without a field name set their fixed value,
	 * and mappings with neither leave the parameter as it was.
	 */
	private static void applyExpansionParameters(TabularDataSpec spec, ParameterBasedHierarchyGlobalFilter globalFilter, ArrayList<GlobalFilterValue> expansionPath)
	{
		if (globalFilter.getExpansionParameters() == null || globalFilter.getExpansionParameters().size() == 0)
		{
return ;
		}

if (expansionPath == null || expansionPath.size() == 0)
		{
return ;
		}


// A missing parameter dictionary is created and stored on the data source item, so the parameters
// written below persist on the spec.
NativeTypedDictionary parameters = spec.getDataSourceItem().getParameters();
		if (parameters == null)
		{
parameters = new NativeTypedDictionary();
			spec.getDataSourceItem().setParameters(parameters);
		}

// Parameters are taken from the deepest expanded value
GlobalFilterValue expandedValue = expansionPath.get(expansionPath.size() - 1);
		ArrayList<ParameterMapping> expansionParameters = globalFilter.getExpansionParameters();
		for (ParameterMapping parameterMapping : expansionParameters)
		{
			String parameterName = parameterMapping.getParameterName();
			if (parameterName == null)
			{
continue;
			}

String fieldName = parameterMapping.getFieldName();
			Object fixedValue = parameterMapping.getFixedValue();
			if (fieldName != null)
			{
				Object expandedFieldValue = expandedValue.getValues() == null ? null : expandedValue.getValues().getObjectValue(fieldName);
				if (expandedFieldValue != null && NativeDataLayerUtility.isNumber(expandedFieldValue))
				{
					double number = NativeDataLayerUtility.toDouble(expandedFieldValue);
					if (Double.isNaN(number))
					{
expandedFieldValue = null;
					}
				}

if (expandedFieldValue == null)
				{
parameters.removeKey(parameterName);
				}
				else
				{
parameters.setObjectValue(parameterName, expandedFieldValue);
				}
			}
			else if (fixedValue != null)
			{
parameters.setObjectValue(parameterName, fixedValue);
			}
		}
	}

	/**
	 * True only when the list is non-empty and every field is hidden; null or empty gives false.
	 */
	private static boolean allFieldsHidden(ArrayList<Field> fields)
	{
		if (fields == null || fields.size() == 0)
		{
return false;
		}


for (Field field : fields)
		{
			if (!field.getIsHidden())
			{
				return false;
			}
		}

return true;
	}

	/**
	 * Drops the selected field from the required list. For example, [Region, Country] with Country
	 * selected gives [Region], and [Country] alone gives null.
	 */
	private static ArrayList<String> getGlobalFilterAdditionalFields(ArrayList<String> requiredFields, String selectedField)
	{
		if (requiredFields == null || requiredFields.size() == 0)
		{
return null;
		}


ArrayList<String> result = new ArrayList<>();
		for (String f : requiredFields)
		{
			if (f.equals(selectedField))
			{
continue;
			}

result.add(f);
		}

return result.size() == 0 ? null : result;
	}

	/**
	 * Works out which columns must be fetched. From the spec it takes locally filtered fields,
	 * plus visible or sorted fields when unsummarized; from the bindings it takes only locally
	 * filtered fields. It adds summarization and calculation dependencies, then orders the result
	 * like the spec. It returns null when both inputs are empty.
	 */
	public static ArrayList<Field> getSelectedFields(ITableDataProvider provider, BaseDataSource ds, BaseDataSourceItem dsItem, ArrayList<Field> fields, ArrayList<Field> bindingFields, SummarizationSpec summarizationSpec, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, DataLayerErrorBlock errorHandler)
	{
		if (DashboardModelUtils.isEmptyFieldsArray(fields) && DashboardModelUtils.isEmptyFieldsArray(bindingFields))
		{
return null;
		}


if (!DashboardModelUtils.isSummarized(summarizationSpec))
		{
summarizationSpec = null;
		}


ArrayList<Field> requiredSpecFields = new ArrayList<>();
		if (fields != null && fields.size() > 0)
		{
			for (Field field : fields)
			{
boolean filtered = FilterUtility.fieldIsFiltered(field);
				// A filter counts as local when the field is calculated, there is no provider, or
				// the provider rejects that filter.
				boolean locallyFiltered = filtered && (field.getIsCalculated() || (provider == null || !provider.isFilterSupported(ds, dsItem, field, field.getFilter())));

// Under summarization, visibility and sorting no longer decide; only local filters, summarization
// fields and calculation references make a field required.
if (locallyFiltered || ((!field.getIsHidden() || field.getSorting() != DashboardSortingType.NONE) && summarizationSpec == null))
				{
requiredSpecFields.add(field);
				}
			}
		}


ArrayList<Field> requiredBindingFields = new ArrayList<>();
		if (bindingFields != null && bindingFields.size() > 0)
		{
			for (Field field : bindingFields)
			{
boolean filtered = FilterUtility.fieldIsFiltered(field);
				// Binding fields use isLocallyFiltered, which also treats fiscal-year date fields
				// as local even when the provider supports their filter.
				boolean locallyFiltered = filtered && (field.getIsCalculated() || (provider == null || isLocallyFiltered(provider, ds, dsItem, field, field.getFilter())));

if (!locallyFiltered)
				{
					continue;
				}

requiredBindingFields.add(field);
			}
		}


ArrayList<Field> list = mergeFieldLists(requiredSpecFields, requiredBindingFields, dataLayerContext, requestContext);
		addSummarizationRequiredFields(fields, list, summarizationSpec);

addCalculationRequiredFields(fields, DashboardModelUtils.getCalculatedFields(list), list, errorHandler);

// The result takes the Field objects from fields, in their order, for each name present in the
// merged list. For example, spec [A, B, C] with a merged list [C, A] gives [A, C].
return sortFields(list, fields);
	}

	/**
	 * Public form with local sorting allowed and no calculated or fiscal-year overrides.
	 * locally=true returns what a local step must apply, and false returns what the provider
	 * applies.
	 */
	public static ArrayList<Field> getFilteredFields(ITableDataProvider provider, BaseDataSource ds, BaseDataSourceItem dsItem, ArrayList<Field> fields, ArrayList<Field> bindingFields, boolean locally, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, boolean requiresRemoteSorting)
	{
		return getFilteredFields(provider, ds, dsItem, fields, bindingFields, locally, true, false, false, dataLayerContext, requestContext, requiresRemoteSorting);
	}

	private static ArrayList<Field> getFilteredFields(ITableDataProvider provider, BaseDataSource ds, BaseDataSourceItem dsItem, ArrayList<Field> fields, ArrayList<Field> bindingFields, boolean locally, boolean localSortingSupported, boolean supportsCalculatedFilters, boolean skipFiscalYears, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, boolean requiresRemoteSorting)
	{
		if (DashboardModelUtils.isEmptyFieldsArray(fields) && DashboardModelUtils.isEmptyFieldsArray(bindingFields))
		{
return new ArrayList<Field>();
		}


ArrayList<Field> filteredSpecFields = getFilteredFields(provider, ds, dsItem, fields, locally, localSortingSupported, supportsCalculatedFilters, skipFiscalYears, requiresRemoteSorting);
		ArrayList<Field> filteredBindingFields = getFilteredFields(provider, ds, dsItem, bindingFields, locally, localSortingSupported, supportsCalculatedFilters, skipFiscalYears, requiresRemoteSorting);

// Binding fields are the high-priority list, so a field filtered in both gets the binding filter,
// except where mergeFilter prefers the spec's ad hoc or combined date filter.
return mergeFieldLists(filteredSpecFields, filteredBindingFields, dataLayerContext, requestContext);
	}

	private static boolean isLocallyFiltered(ITableDataProvider provider, BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter)
	{
		// Unsupported filters are local. A supported filter on a date field with a valid
		// fiscal-year start month is still local, because fiscal years are handled in a local
		// step.
		if (!provider.isFilterSupported(ds, dsItem, field, filter))
			return true;

		if (field.getSettings() instanceof DateTimeFieldSettings)
		{
			return FilterUtility.isValidFiscalYearStartMonth(((DateTimeFieldSettings)field.getSettings()).getDateFiscalYearStartMonth());
		}

return false;
	}

	private static ArrayList<Field> getFilteredFields(ITableDataProvider provider, BaseDataSource ds, BaseDataSourceItem dsItem, ArrayList<Field> fields, boolean locally, boolean supportsLocalSorting, boolean supportsCalculatedFilters, boolean skipFiscalYears, boolean requiresRemoteSorting)
	{
		ArrayList<Field> filteredFields = new ArrayList<>();

if (fields != null && fields.size() > 0)
		{
			for (Field field : fields)
			{
				if (FilterUtility.fieldIsFiltered(field))
				{
// A calculated field counts as provider-filterable only when supportsCalculatedFilters is set.
// Filtered fields go to the local list when unsupported and to the provider list when supported.
boolean providerSupported = (supportsCalculatedFilters || !field.getIsCalculated()) && provider.isFilterSupported(ds, dsItem, field, field.getFilter());
					if (locally != providerSupported)
					{
						filteredFields.add(field);
						continue;
					}
				}
				else if (field.getSorting() != DashboardSortingType.NONE)
				{
					// A sorted but unfiltered field goes to the provider only when remote sorting
					// is required and supported. It is sorted locally when local sorting is
					// allowed and remote sorting is either not required or not supported.
					if (!locally && requiresRemoteSorting && provider.isSortingSupported(ds, dsItem)) {
						filteredFields.add(field);
						continue;
					}
					else if (locally && (!requiresRemoteSorting || !provider.isSortingSupported(ds, dsItem)) && supportsLocalSorting)
					{
						filteredFields.add(field);
						continue;
					}
				}

				// Fields not taken above still need local fiscal year handling, without their filter
				if (locally && !skipFiscalYears && isFiscalYearField(field))
				{
// The copy carries the fiscal-year settings without the filter. For example, a fiscal date field
// filtered by the provider still appears in the local list, but unfiltered.
filteredFields.add(getFiscalYearOnlyField(field));
				}
			}
		}

return filteredFields;
	}

	private static boolean isFiscalYearField(Field field)
	{
		FieldSettings settings = field.getSettings();
		if (settings != null && (settings instanceof DateTimeFieldSettings))
		{
			return FilterUtility.isValidFiscalYearStartMonth(((DateTimeFieldSettings)settings).getDateFiscalYearStartMonth());
		}

return false;
	}

	private static Field getFiscalYearOnlyField(Field field)
	{
		// A copy, so the caller's field keeps its filter.
		Field clonedField = new Field(field);
		clonedField.setFilter(null);
			return clonedField;
	}

	/**
	 * High-priority fields are copied first, then low-priority fields not already present. For
	 * example, low [A, B] and high [B, C] give [B, C, A], where B's filter comes from mergeFilter.
	 * Every entry is a new Field, so the inputs are not modified.
	 */
	public static ArrayList<Field> mergeFieldLists(ArrayList<Field> lowPriorityList, ArrayList<Field> highPriorityList, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
	{
		ArrayList<Field> result = new ArrayList<>();
		boolean emptyHighPriority = DashboardModelUtils.isEmptyFieldsArray(highPriorityList);

if (!emptyHighPriority)
		{
for (Field f : highPriorityList)
			{
result.add(new Field(f));
			}
		}


if (!DashboardModelUtils.isEmptyFieldsArray(lowPriorityList))
		{
for (Field f : lowPriorityList)
			{
				boolean isHighPriorityField = !emptyHighPriority && containsField(highPriorityList, f.getFieldName());
				if (isHighPriorityField)
				{
					Field highPriorityField = DashboardModelUtils.getField(result, f.getFieldName());
					// The lookup goes through result, so the filter lands on the copy rather than
					// on the caller's high-priority field.
					highPriorityField.setFilter(mergeFilter(dataLayerContext, requestContext, f, highPriorityField));
				}
				else
				{
result.add(new Field(f));
				}
			}
		}

return result;
	}

	public static Filter mergeFilter(IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext, Field lowPriorityField, Field highPriorityField)
	{
		// Date fields combine both filters into one range, while an ad hoc filter on the
		// low-priority field overrides the other filter. Otherwise the high-priority filter is
		// kept, even when it is null.
		if (DashboardModelUtils.isDateBasedDataType(lowPriorityField.getFieldType()))
		{
			return mergeDateFilters(highPriorityField.getFilter(), lowPriorityField.getFilter(), dataLayerContext, requestContext);
		}
		else if (lowPriorityField.getFilter() != null && lowPriorityField.getFilter().getIsAdHocFilter())
		{
			return lowPriorityField.getFilter();
		}

return highPriorityField.getFilter();
	}

	/**
	 * Combines two rule-based date filters into a custom range covering their overlap. When one
	 * has no concrete range, such as ALL_TIME, the other is returned; when either is not a
	 * DateTimeFilter, a is returned as is.
	 */
	public static Filter mergeDateFilters(Filter a, Filter b, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
	{
		if ((a instanceof DateTimeFilter) && (b instanceof DateTimeFilter))
		{
			DateTimeFilter da = (DateTimeFilter)a;
			DateTimeFilter db = (DateTimeFilter)b;
			DateRange rangeA = getDateRange(da, dataLayerContext, requestContext);
			DateRange rangeB = getDateRange(db, dataLayerContext, requestContext);
			if (rangeA == null)
			{
return b;
			}
			else if (rangeB == null)
			{
return a;
			}

DateTimeFilter result = new DateTimeFilter();
			result.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
			result.setRuleType(DashboardDateRuleType.CUSTOM_RANGE);
			result.setCustomDateRange(mergeDateRanges(rangeA, rangeB));
			return result;
		}

return a;
	}

	private static DateRange getDateRange(DateTimeFilter filter, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext)
	{
		// Only rule filters with a real rule yield a range; selected-value filters, NONE and
		// ALL_TIME give null.
		if (filter.getFilterType() != DashboardFilterEnumType.FILTER_BY_RULE)
			return null;
		DashboardDateRuleType ruleType = filter.getRuleType();
		if (ruleType == DashboardDateRuleType.NONE || ruleType == DashboardDateRuleType.ALL_TIME)
		{
			return null;
		}

return filter.filterByRuleDateRange(dataLayerContext, requestContext);
	}

	// Intersects both ranges; if they don't overlap, the end of the range that gave the start is used
	private static DateRange mergeDateRanges(DateRange a, DateRange b)
	{
		// From takes the later start and to takes the earlier end, and a missing bound on one side
		// takes the other's. For example, days 10–40 and 20–60 give 20–40. Days 10–15 and 30–60
		// give from 30 and to 15; since 15 is before 30, to becomes 60, the end of the range that
		// supplied the start.
		Calendar from;
		Calendar to;
		boolean fromA = true;
		if (NativeNullableUtility.isNullDateTime(a.getFrom()))
		{
from = b.getFrom();
			fromA = false;
		}
		else if (NativeNullableUtility.isNullDateTime(b.getFrom()))
		{
from = a.getFrom();
		}
		else if (NativeDataLayerUtility.compareDates(NativeNullableUtility.unwrapDateTime(a.getFrom()), NativeNullableUtility.unwrapDateTime(b.getFrom())) < 0)
		{
from = b.getFrom();
			fromA = false;
		}
		else
		{
from = a.getFrom();
		}

if (NativeNullableUtility.isNullDateTime(a.getTo()))
		{
to = b.getTo();
		}
		else if (NativeNullableUtility.isNullDateTime(b.getTo()))
		{
to = a.getTo();
		}
		else if (NativeDataLayerUtility.compareDates(NativeNullableUtility.unwrapDateTime(a.getTo()), NativeNullableUtility.unwrapDateTime(b.getTo())) <= 0)
		{
to = a.getTo();
		}
		else
		{
to = b.getTo();
		}

if (!NativeNullableUtility.isNullDateTime(from) && !NativeNullableUtility.isNullDateTime(to) && NativeDataLayerUtility.compareDates(NativeNullableUtility.unwrapDateTime(to), NativeNullableUtility.unwrapDateTime(from)) < 0)
		{
to = fromA ? a.getTo() : b.getTo();
		}

return createDateRange(from, to);
	}

	private static DateRange createDateRange(Calendar from, Calendar to)
	{
		DateRange range = new DateRange();
		range.setFrom(from);
		range.setTo(to);
		return range;
	}

	/**
	 * Only a dynamic quick filter has candidate filters: active fields whose quick filter comes
	 * earlier. Fields with no quick filter get index -1, so they are included too. For example,
	 * with quick filters [A, B, C], planning C returns A, B and any active field not in the list.
	 */
	public static ArrayList<Field> getQuickFilterCandidateFilters(TabularDataSpec spec, String fieldName)
	{
		int qfIndex = getQuickFilterIndex(spec.getQuickFilters(), fieldName);
		if (qfIndex < 0)
		{
return new ArrayList<Field>();
		}


QuickFilter qf = spec.getQuickFilters().get(qfIndex);
		if (qf.getIsDynamic())
		{
ArrayList<Field> result = new ArrayList<>();
			ArrayList<Field> activeFields = DashboardModelUtils.getActiveFields(spec);
			for (Field f : activeFields)
			{
int quickFilterPos = getQuickFilterIndex(spec.getQuickFilters(), f.getFieldName());
				if (quickFilterPos >= qfIndex)
				{
					continue;
				}

result.add(f);
			}

return result;
		}


return new ArrayList<>();
	}

	/**
	 * Only string fields of type STRING1 get a search filter: a copy of the spec field with a
	 * contains rule on the term. Other types, or an unknown name, give null.
	 */
	private static Field getSearchTermFilter(TabularDataSpec spec, String fieldName, String searchTerm)
	{
		ArrayList<Field> fields = spec.getFields();
		int index = getIndexForField(fields, fieldName);
		Field field = index < 0 ? null : fields.get(index);
		if (field != null && field.getFieldType() == DashboardDataType.STRING1)
		{
			Field newField = new Field(field);
			StringFilter filter = new StringFilter();
			filter.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
			filter.setRuleType(DashboardStringRuleType.CONTAINS);
			filter.setValue(searchTerm);
			newField.setFilter(filter);
			return newField;
		}

return null;
	}

	/**
	 * Looks only among active fields, whereas getSearchTermFilter looks in spec.getFields().
	 */
	private static Field getField(TabularDataSpec spec, String fieldName)
	{
		ArrayList<Field> fields = DashboardModelUtils.getActiveFields(spec);
		int index = getIndexForField(fields, fieldName);
		return index < 0 ? null : fields.get(index);
	}

	/**
	 * First quick filter whose field name equals the given name, or -1; a null list counts as
	 * empty.
	 */
	public static int getQuickFilterIndex(ArrayList<QuickFilter> quickFilters, String fieldName)
	{
		int qfCount = quickFilters == null ? 0 : quickFilters.size();
		for (int qfIndex = 0; qfIndex < qfCount; qfIndex++)
		{
			if (quickFilters.get(qfIndex).getFieldName().equals(fieldName))
			{
				return qfIndex;
			}
		}

return -1;
	}

	/**
	 * Adds the spec fields named by summarization rows, then columns, then values, skipping names
	 * already in the output.
	 */
	private static void addSummarizationRequiredFields(ArrayList<Field> specFields, ArrayList<Field> outputList, SummarizationSpec summarization)
	{
		if (summarization == null)
			return;
		ArrayList<SummarizationDimensionField> summarizationRows = summarization.getRows();
		ArrayList<SummarizationValueField> summarizationValues = summarization.getValues();
		ArrayList<SummarizationDimensionField> summarizationColumns = summarization.getColumns();

if (!DashboardModelUtils.isEmptySummarizationFieldsArray(summarizationRows))
		{
addRequiredDimensionFields(specFields, outputList, summarizationRows);
		}

if (!DashboardModelUtils.isEmptySummarizationFieldsArray(summarizationColumns))
		{
addRequiredDimensionFields(specFields, outputList, summarizationColumns);
		}

if (!DashboardModelUtils.isEmptySummarizationValuesArray(summarizationValues))
		{
addRequiredValueFields(specFields, outputList, summarizationValues);
		}
	}

	/**
	 * Field names map to spec fields. The processed set is shared across all calculated fields, so
	 * each referenced name is expanded at most once, and reference cycles do not recurse forever.
	 */
	private static boolean addCalculationRequiredFields(ArrayList<Field> specFields, ArrayList<Field> calcFields, ArrayList<Field> outputList, DataLayerErrorBlock errorHandler)
	{
		HashSet processedFields = new HashSet<>();
		HashMap specFieldsDictionary = new HashMap<>();
		for (Field field : specFields)
		{
specFieldsDictionary.put(field.getFieldName(), field);
		}

for (Field field : calcFields)
		{
			if (!addReferences(specFieldsDictionary, outputList, field, processedFields, errorHandler))
			{
return false;
			}
		}

return true;
	}

	private static boolean addReferences(HashMap specFieldsDictionary, ArrayList<Field> outputList, Field field, HashSet processedFields, DataLayerErrorBlock errorHandler)
	{
		ArrayList<String> referencedColumns = ExpressionParser.getReferencedColumns(field.getExpression(), errorHandler);
		if (referencedColumns == null)
			return false;
		for (String referencedName : referencedColumns)
		{
// References that are not spec fields, such as service outputs, are ignored here.
Field referencedField = specFieldsDictionary.containsKey(referencedName) ? (Field)specFieldsDictionary.get(referencedName) : null;
			if (referencedField != null && !processedFields.contains(referencedName))
			{
				if (!containsField(outputList, referencedName))
				{
outputList.add(referencedField);
				}

processedFields.add(referencedName);
				// Recursion pulls in indirect references. For example, C = [B]*2 with B = [A]+1
				// adds B and then A.
				if (referencedField.getIsCalculated())
				{
					if (!addReferences(specFieldsDictionary, outputList, referencedField, processedFields, errorHandler))
					{
						return false;
					}
				}
			}
		}

return true;
	}

	private static void addRequiredDimensionFields(ArrayList<Field> specFields, ArrayList<Field> outputList, ArrayList<SummarizationDimensionField> dimensionFields)
	{
		for (SummarizationDimensionField dimensionField : dimensionFields)
		{
addRequiredFieldWithName(specFields, outputList, dimensionField.getFieldName());
			// A dimension that sorts by another field needs that field fetched as well.
			if (dimensionField.getSortByField() != null)
			{
				addRequiredFieldWithName(specFields, outputList, dimensionField.getSortByField());
			}
		}
	}

	private static void addRequiredValueFields(ArrayList<Field> specFields, ArrayList<Field> outputList, ArrayList<SummarizationValueField> valueFields)
	{
		for (SummarizationValueField valueField : valueFields)
		{
			// Calculated values are computed later from their references, so only real value
			// fields are fetched.
			if (valueField.getIsCalculated())
			{
continue;
			}

addRequiredFieldWithName(specFields, outputList, valueField.getFieldName());
		}
	}

	private static void addRequiredFieldWithName(ArrayList<Field> specFields, ArrayList<Field> outputList, String fieldName)
	{
		if (!containsField(outputList, fieldName))
		{
			Field specField = DashboardModelUtils.getField(specFields, fieldName);
			if (specField == null)
			{
// A missing name is logged and skipped rather than failing the plan.
logger.error("Field not found: {}", fieldName);
			}
			else
			{
outputList.add(specField);
			}
		}
	}

	private static boolean containsField(ArrayList<Field> list, String fieldName)
	{
		return getIndexForField(list, fieldName) >= 0;
	}

	/**
	 * Keeps the order of list and the entries whose names occur in containedIn, so a dependency
	 * order survives restriction to the selected fields.
	 */
	private static ArrayList<Field> filterFields(ArrayList<Field> list, ArrayList<Field> containedIn)
	{
		ArrayList<Field> outputList = new ArrayList<>();
		for (Field f : list)
		{
			if (containsField(containedIn, f.getFieldName()))
			{
outputList.add(f);
			}
		}

return outputList;
	}

	/**
	 * The result takes the Field objects from sortedList, in its order, for each name present in
	 * list; names found only in list are dropped.
	 */
	private static ArrayList<Field> sortFields(ArrayList<Field> list, ArrayList<Field> sortedList)
	{
		HashSet containedFields = new HashSet<>();
		for (Field f : list)
		{
containedFields.add(f.getFieldName());
		}

ArrayList<Field> result = new ArrayList<>();
		for (Field f : sortedList)
		{
			if (containedFields.contains(f.getFieldName()))
			{
result.add(f);
			}
		}

return result;
	}

	/**
	 * Linear search by exact name, returning the first match or -1; the list must not be null.
	 */
	private static int getIndexForField(ArrayList<Field> list, String fieldName)
	{
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			if (list.get(i).getFieldName().equals(fieldName))
			{
				return i;
			}
		}

return -1;
	}

	/**
	 * Only the first service table is considered. A BigQuery ML task goes through
	 * getRequestTransformations instead, so this returns null for it, and null when there are no
	 * service tables.
	 */
	private static ExternalServiceTransformation getExternalServiceTransformation(TabularDataServiceRequest request)
	{
		TabularDataSpec dataSpec = request.getDataSpec();
		ArrayList<ServiceAdditionalTable> additionalTables = dataSpec.getServiceAdditionalTables();
		if (additionalTables != null && additionalTables.size() > 0)
		{
ServiceAdditionalTable serviceTable = additionalTables.get(0);
			if (isRequestTransformationRequired(serviceTable) == false)
			{
return new ExternalServiceTransformation(serviceTable);
			}
		}

return null;
	}

	private static boolean isRequestTransformationRequired(ServiceAdditionalTable table)
	{
		return (table.getDataProcessingTask() instanceof BigQueryMLDataProcessingTask);
	}

	/**
	 * Mirrors getExternalServiceTransformation: the first service table becomes a request
	 * transformation only when its task is a BigQuery ML task.
	 */
	private ArrayList getRequestTransformations(TabularDataServiceRequest request)
	{
		TabularDataSpec dataSpec = request.getDataSpec();
		ArrayList<ServiceAdditionalTable> additionalTables = dataSpec.getServiceAdditionalTables();
		if (additionalTables != null && additionalTables.size() > 0)
		{
ServiceAdditionalTable serviceTable = additionalTables.get(0);
			if (serviceTable.getDataProcessingTask() instanceof BigQueryMLDataProcessingTask)
			{
ArrayList list = new ArrayList();
				list.add(new BigQueryModelRequestTransformation((BigQueryMLDataProcessingTask)serviceTable.getDataProcessingTask()));
return list;
			}
		}

return null;
	}

}
