/*
 * Answers dashboard data, filter, global-filter, schema and connection requests against a
 * multidimensional cube server by building MDX and sending it through an ISsasNativeClient. Each
 * public entry point validates its request, resolves authentication through
 * runWithAuthenticationInfo, then calls the client inside a success callback. Per-call state
 * travels in small holder objects that the anonymous callbacks capture through _init. Widget
 * queries may be split into a group of partial queries for grand totals; these run one after
 * another and their results are merged into the main table. The merged table then passes through a
 * fixed chain of post-processing steps before it reaches the caller's handler.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.Caster;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Binding;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.FieldBindingSource;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.GlobalFilterSelectedItem;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimension;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;
import com.lorvotor.reportplus.dashboardmodel.XmlaFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaGlobalFilter;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchy;
import com.lorvotor.reportplus.dashboardmodel.XmlaHierarchyLevel;
import com.lorvotor.reportplus.dashboardmodel.XmlaMeasure;
import com.lorvotor.reportplus.dashboardmodel.XmlaSet;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.ClientDataTable;
import com.lorvotor.reportplus.datalayer.DashboardContext;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerQuerySuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.GlobalFilterContext;
import com.lorvotor.reportplus.datalayer.HierarchyCell;
import com.lorvotor.reportplus.datalayer.ICustomQueryProvider;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.IFormattingService;
import com.lorvotor.reportplus.datalayer.IXmlaDataProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.RowDescriptor;
import com.lorvotor.reportplus.datalayer.SqlCustomQuery;
import com.lorvotor.reportplus.datalayer.TableCell;
import com.lorvotor.reportplus.datalayer.TableColumn;
import com.lorvotor.reportplus.datalayer.XmlaDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaFieldDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaGlobalFilterDataRequest;
import com.lorvotor.reportplus.datalayer.XmlaHierarchyColumn;
import com.lorvotor.reportplus.datalayer.XmlaMeasureColumn;
import com.lorvotor.reportplus.datalayer.XmlaSchemaDatasetRequest;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.BindingSupport;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaUtils;
import com.lorvotor.reportplus.datalayer.providers.AzureASTokenUtils;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

import java.util.ArrayList;

/** 
 Provides data from SSAS 
*/
public class SsasDataProvider implements IXmlaDataProvider, ICustomQueryProvider
{
	/**
	 * Shared by every instance; it receives the MDX text at debug level and logs errors when a
	 * totals table does not line up with the main result.
	 */
	private static ILogger _logger = LoggerFactory.getInstance().getLogger("SsasDataProvider");
	/**
	 * Every server round trip (queries, schema rowsets, connection checks, restart) goes through
	 * this client, and getMetadataProvider hands the same instance to the metadata provider.
	 */
	private ISsasNativeClient client;
	/**
	 * Only affects getProviderKey and is forwarded to the metadata provider; query building is the
	 * same either way.
	 */
	private boolean isAzureAS;
	/**
	 * The key is chosen from the flag on each call, so instances with different flags report
	 * different keys while sharing all other behavior.
	 */
	public String getProviderKey()
	{
		return this.isAzureAS ? ProviderKeys.azureAnalysisServicesKey : ProviderKeys.ssasProviderKey;
	}
	
	public SsasDataProvider() {
		// Defaults to the non-Azure provider key, and the delegated constructor creates its own
		// SsasNativeClient.
		this(false);
	}
	
	public SsasDataProvider(boolean isAzureAS)
	{
		this.isAzureAS = isAzureAS;
		this.client = new SsasNativeClient();
	}
	
	/**
	 * Lets a caller supply the client, so query, schema and verify calls can be served by any
	 * ISsasNativeClient implementation.
	 */
	public SsasDataProvider(boolean isAzureAS, ISsasNativeClient client)
	{
		this.isAzureAS = isAzureAS;
		this.client = client;
	}
	
	public TaskHandle executeQuery(IDataLayerContext context, XmlaDataRequest request, DataLayerDataTableSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Unpacks the request so the private overload can work on plain arguments.
		return executeQuery(context, request.getRequestContext(), request.getDataSource(), request.getDataSourceItem(), request.getMetadata(), request.getDataSpec(), handler, errorHandler);
	}
	
	/**
	 * Holds everything the two nested callbacks in executeQuery need. dataSpec may be a clone
	 * carrying extra hierarchy filters and is what gets queried. originalDataSpec stays the
	 * caller's object and is used afterwards to map measure columns back. starttime is set only
	 * once authentication has been resolved.
	 */
	class ExecuteQueryState {
		public IDataLayerContext context;
		public long starttime;
		public XmlaDataSpec dataSpec;
		public RequestContext requestContext;
		public BaseDataSource dataSource;
		public XmlaMetadata metadata;
		public DashboardContext dashboardContext;
		public BaseDataSourceItem dataSourceItem;
		public DataLayerDataTableSuccessBlock handler;
		public XmlaDataSpec originalDataSpec;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Validates the request synchronously, folds filtering bindings into a private copy of the
	 * spec, then resolves authentication and runs the query. Any validation failure reports
	 * through errorHandler and returns a fresh TaskHandle without contacting the server.
	 */
	private TaskHandle executeQuery(IDataLayerContext context, RequestContext requestContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, XmlaMetadata metadata, XmlaDataSpec originalDataSpec, DataLayerDataTableSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final ExecuteQueryState state = new ExecuteQueryState();
		state.context = context;
		state.requestContext = requestContext;
		state.dataSource = dataSource;
		state.dataSourceItem = dataSourceItem;
		state.metadata = metadata;
		state.originalDataSpec = originalDataSpec;
		state.handler = handler;
		state.errorHandler = errorHandler;
		// Checked first because the later cast to DashboardContext and the binding-to-filter
		// conversion both need it.
		if ((state.requestContext instanceof DashboardContext == false))
		{
			state.errorHandler.invoke(new ReportPlusError("Request context is expected to be a DashboardContext"));
			return new TaskHandle();
		}
		
		// A missing "Cube" key and a null value give the same error. executeMDXQuery later reads
		// this property without a containsKey check, so on this path that read happens only after
		// this check has passed.
		String cubeName = state.dataSourceItem.getProperties().containsKey("Cube")  ? (String)state.dataSourceItem.getProperties().getObjectValue( "Cube") : null;
		if (cubeName == null)
		{
			state.errorHandler.invoke(new ReportPlusError("Cube name not specified in data source item"));
			return new TaskHandle();
		}
		
		state.dashboardContext =  (DashboardContext)(state.requestContext);
		
		// Loop through bindings and apply filters to clones
		state.dataSpec = state.originalDataSpec;
		// The queried spec stays the caller's own unless at least one binding produces a filtering
		// filter; only then is it replaced by a clone.
		if (state.dataSpec.getBindings() != null)
		{
			ArrayList<XmlaDimensionElement> convertedFilters = new ArrayList<XmlaDimensionElement>();
			for (Binding binding : state.dataSpec.getBindings().getBindings())
			{
				// Each binding source is cast to FieldBindingSource; its field name may be a
				// dimension or a hierarchy unique name.
				String uniqueName = ((FieldBindingSource)(binding.getSource())).getFieldName();
				XmlaDimension dim = state.metadata.getDimension(uniqueName);
				String hierarchyName;
				// A dimension name is redirected to that dimension's default hierarchy, so a
				// binding on a dimension whose default hierarchy is H filters H. Any other name is
				// looked up directly as a hierarchy.
				if (dim != null)
				{
					hierarchyName = dim.getDefaultHierarchy();
				}
				else
				{
					hierarchyName = uniqueName;
				}
				
				XmlaHierarchy hierarchyOriginal = state.metadata.getHierarchy(hierarchyName);
				// A single unresolvable binding aborts the whole query; the message names the
				// binding's field, not the resolved hierarchy name.
				if (hierarchyOriginal == null)
				{
					state.errorHandler.invoke(new ReportPlusError("Hierarchy not found: " + uniqueName));
					return new TaskHandle();
				}
				
				
				Filter filter = BindingSupport.convertBindingToFilterForXmla(binding, state.dashboardContext);
				// Bindings that yield no filter, or a filter that restricts nothing, are skipped,
				// so they never cause the spec to be cloned.
				if (filter != null && FilterUtility.isFilterFiltering(filter))
				{
					// The filter is put on a clone so the hierarchy held by the shared metadata is
					// not changed.
					Object clone = ((IDashboardModelObject)hierarchyOriginal).clone();
					XmlaDimensionElement hierarchyCloned =  (XmlaDimensionElement)(clone instanceof XmlaDimensionElement ? clone : null);
					// A default XmlaFilter is created for the clone first, replacing whatever
					// filter the clone carried, and only then does it receive the binding's
					// filter.
					hierarchyCloned.setXmlaFilter(DashboardModelUtils.createDefaultXmlaFilter(hierarchyCloned));
					hierarchyCloned.getXmlaFilter().setFilter(filter);
					convertedFilters.add(hierarchyCloned);
				}
			}
			
			if (convertedFilters.size() > 0)
			{
				// Cloned once, after all bindings are scanned, so every converted filter lands on
				// the same copy.
				state.dataSpec = (XmlaDataSpec)state.dataSpec.clone();
				// do not modify original dataSpec
				for (XmlaDimensionElement f : convertedFilters)
				{
					// Each clone came from getHierarchy, so it is added as the filter for its
					// hierarchy.
					state.dataSpec.addFilterForHierarchy(f instanceof XmlaHierarchy ? (XmlaHierarchy)f : null);
				}
			}
		}
		
		
		// Authentication is resolved before anything is sent; the callback receives it and returns
		// the TaskHandle of the real work.
		return runWithAuthenticationInfo(state.context, state.requestContext, state.dataSource, new DataLayerAuthenticatedSuccessBlock() {
			// _init stores the state in the anonymous block and returns the block itself, so
			// creating and binding it happen in one expression; the same pattern recurs in every
			// callback below.
			private ExecuteQueryState state;
			public DataLayerAuthenticatedSuccessBlock _init(ExecuteQueryState state) {
				this.state = state;
				return this;
			}					public TaskHandle invoke(AuthenticationInfo authenticationInfo)
			{
				// Taken after authentication, so the metric below covers query execution and
				// totals merging but not the credential lookup.
				state.starttime = NativeDataLayerUtility.getCurrentTime();
				return SsasDataProvider.this.executeQueryOrCustomQuery(state.context, state.dashboardContext, state.dataSource, state.dataSourceItem, authenticationInfo, state.metadata, state.dataSpec, new DataLayerDataTableSuccessBlock() {
					private ExecuteQueryState state;
					public DataLayerDataTableSuccessBlock _init(ExecuteQueryState state) {
						this.state = state;
						return this;
					}					public void invoke(IDataTable dataTable)
					{
						// Records the elapsed time of the whole partial-query group, including the
						// totals merge that finishes before this callback runs.
						state.requestContext.getExecutionInfo().addMetric("SsasQueryGroupExecTime", NativeDataLayerUtility.getElapsedMilliseconds(state.starttime));
						// An empty result is replaced by ClientDataTable.empty() and skips every
						// post-processing step.
						if (dataTable.getRowCount() == 0)
						{
							state.handler.invoke(ClientDataTable.empty());
							return;
						}
			
						// The steps below run in this order, each on the table returned by the
						// previous one. Some mutate the table in place and return it;
						// removeDummyMeasure and calculateHierarchyDetails may return a new
						// ClientDataTable built over the same columns.
						IDataTable newTable = dataTable;
						newTable = SsasDataProvider.removeDummyMeasure(state.context, state.dataSpec, newTable);
						// Uses the original spec, so the measure objects the handler sees are the
						// caller's own, not those of the clone that was queried.
						SsasDataProvider.changeToMetadataMeasureObjects(newTable, state.originalDataSpec);
						newTable = SsasDataProvider.fixColumnLabels(state.dataSpec, newTable);
						newTable = SsasDataProvider.fixFormattedValues(state.context, newTable);
						newTable = SsasDataProvider.fixGrandTotals(newTable);
						// late computation of isExpanded
						newTable = SsasDataProvider.this.fixCellsIsExpanded(newTable);
						// mark drill up disabled when there are no drill down members
						newTable = SsasDataProvider.fixDrillUpEnabled(state.dataSpec, newTable);
						// calculateHierarchyDetails reads column 0 as hierarchy cells, so it runs
						// only when the table starts with at least one hierarchy column.
						if (SsasDataProvider.getNumberOfHierarchyColumns(newTable) > 0)
						{
							newTable = SsasDataProvider.calculateHierarchyDetails(newTable);
						}
						state.handler.invoke(newTable);
					}
				}.	_init(state), state.errorHandler);
			}
		}.	_init(state), state.errorHandler);
	}
	
	
	/**
	 * Rebinds each measure column, in place, to the spec measure that has the same unique name;
	 * non-measure columns are left untouched.
	 */
	private static void changeToMetadataMeasureObjects(IDataTable dataTable, XmlaDataSpec dataSpec)
	{
		for (TableColumn c : dataTable.getColumns())
		{
			if (c instanceof XmlaMeasureColumn)
			{
				XmlaMeasureColumn mc = (XmlaMeasureColumn)c;
				mc.setSourceMeasure(DashboardModelUtils.getXmlaMeasure(dataSpec.getMeasures(), mc.getSourceMeasure().getUniqueName()));
			}
		}
	}
	
	
	/**
	 * A data source item carrying the custom query parameter runs that MDX text as given, with no
	 * grand-totals split and no reserved totals row. Otherwise the MDX is built from the spec.
	 */
	private TaskHandle executeQueryOrCustomQuery(IDataLayerContext context, DashboardContext dashboardContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, AuthenticationInfo authenticationInfo, XmlaMetadata metadata, XmlaDataSpec dataSpec, DataLayerDataTableSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
	{
		if (dataSourceItem.getParameters().containsKey(EngineConstants.rPCustomQuery))
		{
			String mdx = (String)dataSourceItem.getParameters().getObjectValue(EngineConstants.rPCustomQuery);
			return clientExecuteMDXQuery(context, dashboardContext, dataSource, dataSourceItem, authenticationInfo, metadata, dataSpec, mdx, false, successHandler, errorHandler);
		}
		else
		{
			return executeQueryInternal(context, dashboardContext, dataSource, dataSourceItem, authenticationInfo, metadata, dataSpec, successHandler, errorHandler);
		}
	}
	
	
	/**
	 * Splits one widget query into a group of partial queries. Totals queries are added only when
	 * grand totals are on, the relevant axis is non-empty and there is at least one measure.
	 * Example: two rows, one column and one measure with totals on give GRAND_TOTALS,
	 * TOTALS_PER_COLUMN_PER_MEASURE, TOTALS_PER_ROW_PER_MEASURE and MAIN, in that order, with type
	 * ALL_TOTALS.
	 */
	private TaskHandle executeQueryInternal(IDataLayerContext context, DashboardContext dashboardContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, AuthenticationInfo authenticationInfo, XmlaMetadata metadata, XmlaDataSpec dataSpec, DataLayerDataTableSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
	{
		SsasQueryGroup queryGroup = new SsasQueryGroup();
		// grand totals are fetched with separate queries and merged into the main result
		boolean showGrandTotals = dataSpec.getShowGrandTotals();
		// A totals row needs row members and a totals column needs column members. With rows only,
		// for example, the group becomes GRAND_TOTALS then MAIN with type JUST_TOTALS_ROW.
		boolean hasTotalsRow = showGrandTotals && dataSpec.getRows().size() > 0;
		boolean hasTotalsCol = showGrandTotals && dataSpec.getColumns().size() > 0;
		if ((hasTotalsRow || hasTotalsCol) && dataSpec.getMeasures().size() > 0)
		{
			XmlaDataSpec grandTotalsSpec = dataSpec.dataSpecByRemovingAxis(true, true);
			// Every derived spec has grand totals switched off, so totals enter the result only
			// through the merge in executeMDXQuery.
			grandTotalsSpec.setShowGrandTotals(false);
			queryGroup.setGrandTotalsQuery(new SsasPartialQuery(SsasPartialQueryKind.GRAND_TOTALS, grandTotalsSpec));
			queryGroup.getAllQueries().add(queryGroup.getGrandTotalsQuery());
			if (hasTotalsRow && hasTotalsCol)
			{
				XmlaDataSpec perColTotal = dataSpec.dataSpecByRemovingAxis(true, false);
				perColTotal.setShowGrandTotals(false);
				queryGroup.setTotalsPerColumnPerMeasureQuery(new SsasPartialQuery(SsasPartialQueryKind.TOTALS_PER_COLUMN_PER_MEASURE, perColTotal));
				queryGroup.getAllQueries().add(queryGroup.getTotalsPerColumnPerMeasureQuery());
				XmlaDataSpec perRowTotal = dataSpec.dataSpecByRemovingAxis(false, true);
				perRowTotal.setShowGrandTotals(false);
				queryGroup.setTotalsPerRowPerMeasureQuery(new SsasPartialQuery(SsasPartialQueryKind.TOTALS_PER_ROW_PER_MEASURE, perRowTotal));
				queryGroup.getAllQueries().add(queryGroup.getTotalsPerRowPerMeasureQuery());
				queryGroup.setPivotTotalsType(SsasPivotTotalsType.ALL_TOTALS);
			}
			else
			{
				queryGroup.setPivotTotalsType(hasTotalsCol ? SsasPivotTotalsType.JUST_TOTAL_COLUMNS : SsasPivotTotalsType.JUST_TOTALS_ROW);
			}
		}
		// The main spec is cloned before grand totals are switched off, so the caller's spec keeps
		// its own setting.
		dataSpec = (XmlaDataSpec)dataSpec.clone();
		dataSpec.setShowGrandTotals(false);
		// we handle grand totals for row and/or column manually
		queryGroup.setMainQuery(new SsasPartialQuery(SsasPartialQueryKind.MAIN, dataSpec));
		// The main query is always added last, so every totals result is already stored when the
		// main result arrives and merging starts.
		queryGroup.getAllQueries().add(queryGroup.getMainQuery());
		// One handle represents the whole group; each partial query's own handle is attached to it
		// as that query starts.
		TaskHandle th = new TaskHandle();
		executeMDXQuery(context, dashboardContext, dataSource, dataSourceItem, authenticationInfo, metadata, queryGroup, 0, th, successHandler, errorHandler);
		return th;
	}
	
	
	/**
	 * Carries a group's progress between asynchronous steps. nextQueryIndex is the position in
	 * getAllQueries to run next, and currentQuery is the query whose result the success callback
	 * stores.
	 */
	class ExecuteMdxQueryState {
		public IDataLayerContext context;
		public TaskHandle th;
		public BaseDataSource dataSource;
		public XmlaMetadata metadata;
		public DashboardContext dashboardContext;
		public BaseDataSourceItem dataSourceItem;
		public DataLayerDataTableSuccessBlock successHandler;
		public AuthenticationInfo authenticationInfo;
		public SsasPartialQuery currentQuery;
		public int nextQueryIndex;
		public DataLayerErrorBlock errorHandler;
		public SsasQueryGroup queryGroup;
	}
	
	/**
	 * Runs the group's queries strictly one after another. Each success stores its result and
	 * calls this method again with the next index; once the index reaches the list size, the
	 * results are merged and handed to successHandler. A cancelled handle stops the chain
	 * silently, calling neither handler.
	 */
	private void executeMDXQuery(IDataLayerContext context, DashboardContext dashboardContext, BaseDataSource dataSource, BaseDataSourceItem dataSourceItem, AuthenticationInfo authenticationInfo, XmlaMetadata metadata, SsasQueryGroup queryGroup, int nextQueryIndex, TaskHandle th, DataLayerDataTableSuccessBlock successHandler, DataLayerErrorBlock errorHandler)
	{
		final ExecuteMdxQueryState state = new ExecuteMdxQueryState();
		state.context = context;
		state.dashboardContext = dashboardContext;
		state.dataSource = dataSource;
		state.dataSourceItem = dataSourceItem;
		state.authenticationInfo = authenticationInfo;
		state.metadata = metadata;
		state.queryGroup = queryGroup;
		state.nextQueryIndex = nextQueryIndex;
		state.th = th;
		state.successHandler = successHandler;
		state.errorHandler = errorHandler;
		if (state.th.getIsCancelled())
		{
			return;
		}
		
		if (state.nextQueryIndex == state.queryGroup.getAllQueries().size())
		{
			// finished executing queries
			SsasPartialQuery mainQuery = state.queryGroup.getMainQuery();
			IDataTable mainResult = mainQuery.getResult();
			// A group of one has no totals queries, so the main result goes out unchanged. The
			// next branch does the same for an empty main result, since there are no rows to
			// attach totals to.
			if (state.queryGroup.getAllQueries().size() == 1)
			{
				state.successHandler.invoke(mainResult);
			}
			else if (mainResult.getRowCount() == 0)
			{
				// nothing to show
				state.successHandler.invoke(mainResult);
			}
			else
			{
				// More than one query means totals were requested, and that always includes the
				// GRAND_TOTALS query, so its result is present here.
				IDataTable grandTotals = state.queryGroup.getGrandTotalsQuery().getResult();
				ArrayList<XmlaMeasure> measures = mainQuery.getDataSpec().getMeasures();
				if (state.queryGroup.getPivotTotalsType() == SsasPivotTotalsType.JUST_TOTALS_ROW)
				{
					// The main query reserved a last row, and fillTotalsRow overwrites it in place
					// with the grand totals.
					fillTotalsRow(mainResult, grandTotals, state.metadata);
					state.successHandler.invoke(mainResult);
				}
				else if (state.queryGroup.getPivotTotalsType() == SsasPivotTotalsType.JUST_TOTAL_COLUMNS)
				{
					// The grand totals table contributes its measure columns to the right of the
					// main result; the column-dimension count decides how many label lines their
					// headers get.
					ClientDataTable result = appendTotalColumns(mainResult, grandTotals, mainQuery.getDataSpec().getColumns().size(), measures);
					state.successHandler.invoke(result);
				}
				else
				{
					// Per-row totals are appended to the main result as total columns. The
					// per-column totals row is widened with the grand totals in the same way so
					// its columns match, using 0 column dimensions for its headers. That widened
					// row then fills the reserved last row.
					ClientDataTable result1 = appendTotalColumns(mainResult, state.queryGroup.getTotalsPerRowPerMeasureQuery().getResult(), mainQuery.getDataSpec().getColumns().size(), measures);
					ClientDataTable patchedGrandTotalsRow = appendTotalColumns(state.queryGroup.getTotalsPerColumnPerMeasureQuery().getResult(), grandTotals, 0, measures);
					fillTotalsRow(result1, patchedGrandTotalsRow, state.metadata);
					state.successHandler.invoke(result1);
				}
			}
		}
		else
		{
			state.currentQuery = (SsasPartialQuery)state.queryGroup.getAllQueries().get(state.nextQueryIndex);
			// True for the main query when a totals row will be filled, and for the per-row totals
			// query under ALL_TOTALS. The latter keeps its row count equal to the main result's,
			// which appendTotalColumns compares before merging.
			boolean reserveRowForExternalGrandTotals = (state.currentQuery.getPartialQueryKind() == SsasPartialQueryKind.MAIN && (state.queryGroup.getPivotTotalsType() == SsasPivotTotalsType.ALL_TOTALS || state.queryGroup.getPivotTotalsType() == SsasPivotTotalsType.JUST_TOTALS_ROW)) || (state.currentQuery.getPartialQueryKind() == SsasPartialQueryKind.TOTALS_PER_ROW_PER_MEASURE && state.queryGroup.getPivotTotalsType() == SsasPivotTotalsType.ALL_TOTALS);
			XmlaDataSpec dataSpec = state.currentQuery.getDataSpec();
			// A new builder is created for each partial query and reads the cube name that
			// executeQuery already checked.
			SsasQueryBuilder queryBuilder = new SsasQueryBuilder(state.context, state.dashboardContext, state.metadata, dataSpec,  (String)state.dataSourceItem.getProperties().getObjectValue("Cube"));
			String mdx = queryBuilder.getMdxQuery();
			// The client's handle for this partial query is attached to the group handle before
			// the result arrives.
			state.th.addInternalTask(clientExecuteMDXQuery(state.context, state.dashboardContext, state.dataSource, state.dataSourceItem, state.authenticationInfo, state.metadata, dataSpec, mdx, reserveRowForExternalGrandTotals, new DataLayerDataTableSuccessBlock() {
				private ExecuteMdxQueryState state;
				public DataLayerDataTableSuccessBlock _init(ExecuteMdxQueryState state) {
					this.state = state;
					return this;
				}					public void invoke(IDataTable dataTable)
				{
					// Stored on the query object because the merge step reads every result from
					// the group, not from this callback.
					state.currentQuery.setResult(dataTable);
					SsasDataProvider.this.executeMDXQuery(state.context, state.dashboardContext, state.dataSource, state.dataSourceItem, state.authenticationInfo, state.metadata, state.queryGroup, state.nextQueryIndex + 1, state.th, state.successHandler, state.errorHandler);
				}
			}.	_init(state), state.errorHandler));
		}
	}
	
	
	/**
	 * Returns a new table holding all main columns followed by the trailing measure columns of the
	 * totals table, relabeled as grand totals. Only non-calculated measures are counted, so the
	 * totals table is expected to end with exactly that many measure columns. The totals table's
	 * column and data column objects are reused and modified, not copied.
	 */
	private static ClientDataTable appendTotalColumns(IDataTable mainResult, IDataTable grandTotals, int numberOfColDims, ArrayList<XmlaMeasure> allMeasures)
	{
		ArrayList<XmlaMeasure> measures = DashboardModelUtils.getNonCalculatedMeasures(allMeasures);
		int measuresCount = measures.size();
		ArrayList<TableColumn> columns = mainResult.getColumns();
		ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>();
		newColumns.addAll(columns);
		ArrayList newDataColumns = EngineUtility.getDataColumns(mainResult);
		ArrayList<TableColumn> gtColumns = grandTotals.getColumns();
		// the measure columns are the last ones of the totals table
		int firstMeasureIndex = gtColumns.size() - measuresCount;
		// the totals may come back with a different row count than the main result
		boolean incompleteTotals = grandTotals.getRowCount() != mainResult.getRowCount();
		// Example: totals columns [Region, Sales, Cost] with two non-calculated measures give
		// firstMeasureIndex 1, so Sales and Cost are appended. When the row counts differ, the
		// totals cannot be matched row by row, so their values are discarded below rather than
		// misaligned.
		for (int i = firstMeasureIndex; i < gtColumns.size(); i++)
		{
			TableColumn gtColumn = gtColumns.get(i);
	
			XmlaMeasureColumn measureColumn = (XmlaMeasureColumn)gtColumn;
			// Flags the column as a total column; the cast assumes every trailing column is a
			// measure column.
			measureColumn.setIsTotalColumn(true);
			// With several measures, the header is the localized grand total text, one newline per
			// column dimension, then the measure's own label; with two column dimensions, for
			// example, that is the text, two newlines and "Sales". With a single measure the
			// measure name is left out and one fewer newline is added.
			if (measuresCount > 1)
			{
				String grandTotalText = NativeDataLayerLocalizeUtil.localize("grand_total") + CPStringUtility.repeat("\n", numberOfColDims);
				gtColumn.setLabel(grandTotalText + gtColumn.getLabel());
				gtColumn.setName(grandTotalText + gtColumn.getName());
			}
			else
			{
				gtColumn.setLabel(gtColumn.setName(NativeDataLayerLocalizeUtil.localize("grand_total") + CPStringUtility.repeat("\n", numberOfColDims - 1)));
			}
			newColumns.add(gtColumn);
			// add grand totals cells too
			DataColumn gtDataColumn = grandTotals.getDataColumn(i);
			if (incompleteTotals)
			{
				// Replaces the totals column's data with NaN values and an empty cell array sized
				// to the main result, so every row has a slot; fixMissingCells fills the cells
				// afterwards.
				gtDataColumn.values = doubleArrayWithNaNs(mainResult.getRowCount());
				gtDataColumn.cells = new Object[mainResult.getRowCount()];
			}
			newDataColumns.add(gtDataColumn);
		}
	
		ClientDataTable result = new ClientDataTable(newColumns, newDataColumns, mainResult.getRowCount(), true);
		if (incompleteTotals)
		{
			_logger.error("The totals columns contain less rows than expected: {} vs {}", mainResult.getRowCount(), grandTotals.getRowCount());
			// Starting at the first appended column, every row of each totals column gets a plain
			// TableCell holding that row's value, which is NaN here.
			fixMissingCells(result, 0, true, columns.size());
		}
		
		return result;
	}
	
	
	/**
	 * Used where numeric values are unknown, so each slot reads as NaN instead of 0.
	 */
	private static double[] doubleArrayWithNaNs(int size)
	{
		double[] arr = new double[size];
		for (int i = 0;i < arr.length; i++)
		{
			arr[i] = Double.NaN;
		}
		return arr;
	}
	
	
	/**
	 * Overwrites the last row of mainResult in place with the single totals row. Hierarchy columns
	 * get grand-total label cells, and measure columns copy row 0 of the totals table, aligned
	 * from the right. Example: a main table of 5 columns (2 hierarchy, 3 measures) and a totals
	 * table of 4 columns give an offset of 1, so main column 2 reads totals column 1 and main
	 * column 4 reads totals column 3.
	 */
	private static void fillTotalsRow(IDataTable mainResult, IDataTable totals, XmlaMetadata metadata)
	{
		int lastRowIndex = mainResult.getRowCount() - 1;
		ArrayList<TableColumn> columns = mainResult.getColumns();
		for (int i = 0; i < columns.size(); i++)
		{
			TableColumn column = columns.get(i);
			DataColumn mainDC = mainResult.getDataColumn(i);
			// Every totals-row hierarchy cell ends up tagged with level 0 of its column's
			// hierarchy.
			if (column instanceof XmlaHierarchyColumn)
			{
				// Row 0 of the totals table's first column is the template for every hierarchy
				// cell after the first, so the totals table needs at least one row with a
				// HierarchyCell there.
				DataColumn totalDC = totals.getDataColumn(0);
				if (i == 0) // first columns always uses the text [Grand Total]
				{
					String gtLabel = NativeDataLayerLocalizeUtil.localize("grand_total");
					// All three text arguments receive the localized label, and the cell is
					// flagged as a total.
					HierarchyCell cell = new HierarchyCell(gtLabel, gtLabel, gtLabel);
					cell.setIsTotal(true);
					mainDC.labels[lastRowIndex] = gtLabel;
					mainDC.cells[lastRowIndex] = cell;
				}
				else
				{
					// Columns after the first show an empty label. Their cell is a shallow clone
					// of the totals' first hierarchy cell with its texts blanked, so its other
					// properties come from that cell.
					mainDC.labels[lastRowIndex] = "";
					HierarchyCell cell = ((HierarchyCell)totalDC.cells[0]).shallowClone();
					cell.updateTableCell("", "", "");
					mainDC.cells[lastRowIndex] = cell;
				}

				// level unique name
				Caster.dynamicCast(mainDC.cells[lastRowIndex], HierarchyCell.class).setLevelUniqueName(metadata.getLevelUniqueName(((XmlaHierarchyColumn)column).getHierarchyName(), 0));
			}
			else
			{
				// Maps main column i to its totals column by the difference in column counts; an
				// index below 1 would fall on the totals table's own hierarchy column or before
				// it.
				int totalDCIndex = i - (mainResult.getColumnCount() - totals.getColumnCount());
				// In either missing case, the remaining cells of the totals row from column i on
				// get plain cells built from their current values, and the loop ends without
				// copying any further totals.
				if (totalDCIndex < 1 || totals.getRowCount() == 0)
				{
					// the totals are missing measures or rows
					if (totalDCIndex < 1)
					{
						// Logs the number of main columns left from i against the totals measure
						// count, which excludes the totals table's first column.
						_logger.error("The totals row contain less measures than expected: {} vs {}", mainResult.getColumnCount() - i, totals.getColumnCount() - 1);
					}
						else
					{
						_logger.error("The totals row has no data");
					}
					
					fixMissingCells(mainResult, lastRowIndex, false, i);
					return;
				}

				DataColumn totalDC = totals.getDataColumn(totalDCIndex);
				// Each of values, cells and labels is copied only if the totals column has it; the
				// main column is expected to have the matching array.
				if (totalDC.values != null)
				{
					mainDC.values[lastRowIndex] = totalDC.values[0];
				}

				if (totalDC.cells != null)
				{
					mainDC.cells[lastRowIndex] = totalDC.cells[0];
				}

				if (totalDC.labels != null)
				{
					mainDC.labels[lastRowIndex] = totalDC.labels[0];
				}
			}
		}
	}
	
	
	/**
	 * Replaces cells with plain TableCells that hold each row's raw value and no formatted text,
	 * from initialColumn to the last column. With allRows false only initialRow is touched in each
	 * column; for example, fixMissingCells(t, 9, false, 3) resets row 9 of columns 3 onward.
	 */
	private static void fixMissingCells(IDataTable dataTable, int initialRow, boolean allRows, int initialColumn)
	{
		for (int i = initialColumn; i < dataTable.getColumnCount(); i++)
		{
			DataColumn dc = dataTable.getDataColumn(i);
			for (int r = initialRow; r < dataTable.getRowCount(); r++)
			{
				TableCell cell = new TableCell(dc.getObjectValue(r), null);
				dc.cells[r] = cell;
				if (!allRows)
				{
					break; // one row only
				}
			}
		}
	}
	
	
	/**
	 * A null MDX string resolves at once with an empty table, synchronously, and returns a fresh
	 * handle; otherwise the text is logged at debug level and the client runs it. This is how a
	 * custom query parameter whose value is null ends up as an empty result.
	 */
	private TaskHandle clientExecuteMDXQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, BaseDataSourceItem dsItem, AuthenticationInfo authenticationInfo, XmlaMetadata metadata, XmlaDataSpec dataSpec, String mdx, boolean reserveRowForExternalGrandTotals, DataLayerDataTableSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		if (mdx == null)
		{
			handler.invoke(ClientDataTable.empty());
			return new TaskHandle();
		}
		
		_logger.debug("Widget Query: {}", mdx);
		return client.executeQuery(context, requestContext, dataSource, dsItem, authenticationInfo, metadata, dataSpec, mdx, reserveRowForExternalGrandTotals, handler, errorHandler);
	}
	
	/**
	 * Holds getQuery's inputs for its asynchronous block.
	 */
	class GetQueryState {
		public IDataLayerContext context;
		public BaseDataSourceItem dsItem;
		public DataSpec dataSpec;
		public DataLayerQuerySuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/** 
	 Gets the query 
	*/
	public TaskHandle getQuery(IDataLayerContext context, BaseDataSource ds, BaseDataSourceItem dsItem, DataSpec dataSpec, DataLayerQuerySuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Runs on the task executor, so validation errors and the query text arrive through the
		// handlers. The TaskHandle returned here is a fresh one, created independently of that
		// block. The text is the custom query when the item has one, otherwise MDX built from the
		// spec.
		final GetQueryState state = new GetQueryState();
		state.context = context;
		state.dsItem = dsItem;
		state.dataSpec = dataSpec;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.context.getTaskExecutor().executeAsync( new DataLayerAsyncBlock(){
			private GetQueryState state;
			public DataLayerAsyncBlock _init(GetQueryState state) {
				this.state = state;
				return this;
			}
			public void invoke()
			{
	
				// Same cube check as executeQuery, but reported from inside the asynchronous
				// block.
				String cubeName = state.dsItem.getProperties().containsKey("Cube")  ? (String)state.dsItem.getProperties().getObjectValue( "Cube") : null;
				if (cubeName == null)
				{
					state.errorHandler.invoke(new ReportPlusError("Cube name not specified in data source item"));
					return;
				}
				
				// Only the cube check comes before this, so a missing cube is reported even for a
				// spec of the wrong type.
				if ((state.dataSpec instanceof XmlaDataSpec) == false)
				{
					state.errorHandler.invoke(new ReportPlusError("Provided DataSpec is not of valid type"));
					return;
				}
	
				SqlCustomQuery mdx = new SqlCustomQuery();
				// A custom query takes precedence, and the spec is then not used to build
				// anything.
				if (state.dsItem.getParameters().containsKey(EngineConstants.rPCustomQuery))
				{
					mdx.setQuery((String)state.dsItem.getParameters().getObjectValue(EngineConstants.rPCustomQuery));
				}
				else
				{
					// Built with no dashboard context and empty metadata, so the text depends only
					// on the spec and the cube name.
					SsasQueryBuilder queryBuilder = new SsasQueryBuilder(state.context, null, new XmlaMetadata(), (XmlaDataSpec)state.dataSpec, cubeName);
					mdx.setQuery(queryBuilder.getMdxQuery());
				}
	
				state.handler.invoke(mdx);
			}
		}.	_init(state), state.errorHandler);
	
		return new TaskHandle();
	}
	/**
	 * Gives every row a RowDescriptor whose array starts with the ordinal of its top-level member,
	 * followed by the row indexes of its ancestors, judged from the indentation of column 0. Rows
	 * whose column-0 unique name repeats the previous row's do not advance the ordinal, and they
	 * end up sharing one descriptor. The result is a new ClientDataTable over the same columns and
	 * data columns, keeping the totals-row flag.
	 */
	private static ClientDataTable calculateHierarchyDetails(IDataTable newTable)
	{
		ArrayList listHierarchyDetails = new ArrayList();
		ArrayList currentIndexesToParents = new ArrayList();
		int currentRootRowIndex = 0;
		// Row 0 gets [0]: the first top-level ordinal and no ancestors.
		listHierarchyDetails.add(new int[1]);
		((int[])listHierarchyDetails.get(0))[0] = currentRootRowIndex;
		Object[] hCells = newTable.getDataColumn(0).cells;
		((HierarchyCell)hCells[0]).setRowDescriptor(new RowDescriptor((int[])listHierarchyDetails.get(0)));
		// Example with indentations 0, 1, 2, 1, 0: row 1 gets [0,0], row 2 gets [0,0,1], row 3
		// gets [0,0] and row 4 gets [1].
		for (int i = 1;i < newTable.getRowCount(); i++)
		{
			HierarchyCell prev = (HierarchyCell)hCells[i - 1];
			HierarchyCell current = (HierarchyCell)hCells[i];
			boolean isDuplicatedCell = SsasDataProvider.isSameCellsPath(newTable, i, i - 1, 0);
			if (current.getIndentation() > prev.getIndentation())
			{
				// At row 1 the list is still empty, so the ordinal is pushed along with row 0 as
				// the parent; elsewhere the previous row becomes the new parent.
				if (current.getIndentation() == 1 && i == 1)
				{
					currentIndexesToParents.add(currentRootRowIndex);
					currentIndexesToParents.add(currentRootRowIndex);
				}
				else
				{
					currentIndexesToParents.add(i - 1);
				}
			}
	
			// Consecutive top-level rows start a new ordinal unless they repeat the same member,
			// and the ancestor list resets to just that ordinal.
			if (current.getIndentation() == prev.getIndentation() && current.getIndentation() == 0)
			{
				if (!isDuplicatedCell)
				{
					currentRootRowIndex++;
				}
	
				currentIndexesToParents.clear();
				currentIndexesToParents.add(currentRootRowIndex);
			}
	
			// Moving up drops the last ancestor, and returning to the top level starts a new
			// ordinal as above.
			if (current.getIndentation() < prev.getIndentation() && currentIndexesToParents.size() > 0 && current.getIndentation() >= 0)
			{
				currentIndexesToParents.remove(currentIndexesToParents.size() - 1);
				if (current.getIndentation() == 0)
				{
					if (!isDuplicatedCell)
					{
						currentRootRowIndex++;
					}
	
					currentIndexesToParents.clear();
					currentIndexesToParents.add(currentRootRowIndex);
				}
			}
	
	
			current.setRowDescriptor(new RowDescriptor(EngineUtility.toIntArray(currentIndexesToParents)));
			// Earlier rows with the same column-0 member are given this row's descriptor, so all
			// repeats of a member share the last one computed.
			for (int j = i - 1;j >= 0 && isSameCellsPath(newTable, i, j, 0); j--)
			{
				HierarchyCell jCell = (HierarchyCell)hCells[j];
				jCell.setRowDescriptor(current.getRowDescriptor());
			}
		}
		// Rebuilt as a ClientDataTable, so the result type is the same whatever class the incoming
		// table has.
		ArrayList dataColumns = new ArrayList();
		for (int i1 = 0;i1 < newTable.getColumnCount(); i1++)
		{
			dataColumns.add(newTable.getDataColumn(i1));
		}
	
		return new ClientDataTable(newTable.getColumns(), dataColumns, newTable.getRowCount(), newTable.hasTotalsRow());
	}
	
	
	/**
	 * Handles each leading hierarchy column separately; the table is modified in place and
	 * returned.
	 */
	private IDataTable fixCellsIsExpanded(IDataTable table)
	{
		int hierarchyColumns = getNumberOfHierarchyColumns(table);
		for (int c = 0;c < hierarchyColumns; c++)
		{
			fixCellsIsExpandedForColumn(table, c);
		}
		return table;
	}
	
	
	/**
	 * A row is marked expanded when the next row is indented deeper. Earlier rows repeating the
	 * same member path up to colIndex are marked too: if rows 0 and 1 are both member A and row 2
	 * is a child of A, the step at row 2 marks row 1 and then row 0. Expanded flags are only set
	 * here, never cleared.
	 */
	private void fixCellsIsExpandedForColumn(IDataTable table, int colIndex)
	{
		Object[] hCells = table.getDataColumn(colIndex).cells;
		for (int i = 1;i < table.getRowCount(); i++)
		{
			HierarchyCell prev = (HierarchyCell)hCells[i - 1];
			HierarchyCell current = (HierarchyCell)hCells[i];
			if (prev.getIndentation() < current.getIndentation())
			{
				prev.setIsExpanded(true);
				for (int j = i - 2;j >= 0 && SsasDataProvider.isSameCellsPath(table, i - 1, j, colIndex); j--)
				{
					((HierarchyCell)(hCells[j])).setIsExpanded(true);
				}
			}
		}
	}
	
	
	/**
	 * Compares the unique names of the two rows in every column from 0 through column. Any cell
	 * that is not a HierarchyCell, or that has a null unique name, makes the paths differ.
	 */
	private static boolean isSameCellsPath(IDataTable table, int r1, int r2, int column)
	{
		for (int c = 0;c <= column; c++)
		{
			TableCell cell1 = table.getCell(r1, c);
			TableCell cell2 = table.getCell(r2, c);
			String un1 = (cell1 instanceof HierarchyCell) ? ((HierarchyCell)cell1).getUniqueName() : null;
			String un2 = (cell2 instanceof HierarchyCell) ? ((HierarchyCell)cell2).getUniqueName() : null;
			if (un1 == null || un2 == null || un1.equals(un2) == false)
			{
				return false;
			}
	
		}
		return true;
	}
	
	
	/**
	 * Counts only the leading run of hierarchy columns; for example, hierarchy, hierarchy,
	 * measure, hierarchy gives 2.
	 */
	private static int getNumberOfHierarchyColumns(IDataTable table)
	{
		int colCount = table.getColumnCount();
		int hierarchyCount = 0;
		for (int c = 0;c < colCount; c++)
		{
			TableColumn column = table.getColumn(c);
			if ((column instanceof XmlaHierarchyColumn) == false)
			{
				break;
			}
			hierarchyCount++;
		}
		return hierarchyCount;
	
	}
	/**
	 * Keeps drill-up enabled on a hierarchy column only when the spec row at the same index has a
	 * non-empty drill-down member list; a null or empty list disables it. Columns already disabled
	 * are left alone, and the table is changed in place.
	 */
	private static IDataTable fixDrillUpEnabled(XmlaDataSpec spec, IDataTable table)
	{
		int colCount = table.getColumnCount();
		for (int c = 0;c < colCount; c++)
		{
			TableColumn column = table.getColumn(c);
			if (column instanceof XmlaHierarchyColumn)
			{
				XmlaHierarchyColumn hc = (XmlaHierarchyColumn)column;
				if (hc.getIsDrillUpEnabled())
				{
					XmlaDimensionElement rowElement = c < spec.getRows().size() ? spec.getRows().get(c) : null;
					hc.setIsDrillUpEnabled(rowElement.getDrillDownMembers() == null || rowElement.getDrillDownMembers().size() > 0 == false ? false : true);
				}
	
			}
	
		}
		return table;
	
	}
	
	/** 
	 Uses the display captions of the row elements as labels of the dimension columns.
	*/
	private static IDataTable fixColumnLabels(XmlaDataSpec spec, IDataTable dataTable)
	{
		// Column i is taken to be the column for spec row i; with no rows the table passes through
		// unchanged.
		int dimColumnCount = spec.getRows().size();
		if (dimColumnCount == 0)
		{
			return dataTable;
		}
		else
		{
			for (int i = 0; i < dimColumnCount; i++)
			{
				TableColumn column = dataTable.getColumn(i);
				DataColumn dataColumn = dataTable.getDataColumn(i);
				XmlaDimensionElement xmlaElement = spec.getRows().get(i);
				// A null display caption keeps the label that came from the server; otherwise both
				// the column header and the data column label are changed.
				String label = (xmlaElement).getDisplayCaption();
				if (label != null)
				{
					column.setLabel(label);
					dataColumn.label = label;
				}
			}
		}
		return dataTable;
	}
	
	/** 
	 Removes the dummy measure column added by the query builder when the
	 spec has rows but no columns.
	*/
	private static IDataTable removeDummyMeasure(IDataLayerContext context, XmlaDataSpec spec, IDataTable dataTable)
	{
		// Applies only to a spec that has rows and no columns.
		int dimColumnCount = spec.getRows().size();
		if (dimColumnCount == 0 || spec.getColumns().size() > 0)
		{
			return dataTable;
		}
		else
		{
			int totalColumnCount = dataTable.getColumnCount();
			// The table must have exactly one column beyond the row columns (2 rows and 3 columns,
			// for example), and that last column must be a measure column named
			// SsasQueryBuilder.dummyMeasureCaption; anything else is returned unchanged.
			if (totalColumnCount != dimColumnCount + 1)
			{
				return dataTable;
			}
	
			TableColumn lastColumn = dataTable.getColumn(dimColumnCount);
			if ((lastColumn instanceof XmlaMeasureColumn) == false || !lastColumn.getName().equals(SsasQueryBuilder.dummyMeasureCaption))
			{
				return dataTable;
			}
	
			// Rebuilt from the row columns only, keeping the row count and the totals-row flag.
			ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>();
			ArrayList newDataColumns = new ArrayList();
			for (int c =0;c < dimColumnCount; c++)
			{
				newColumns.add(dataTable.getColumn(c));
				newDataColumns.add(dataTable.getDataColumn(c));
			}
	
			return new ClientDataTable(newColumns, newDataColumns, dataTable.getRowCount(), dataTable.hasTotalsRow());
		}
	
	}
	/**
	 * Reformats, in place, the cells of measure columns whose formatting is a
	 * NumberFormattingSpec, using the context's formatting service. Only cells holding a Double
	 * change; other cells keep the text they came with, and columns without cells are skipped.
	 */
	private static IDataTable fixFormattedValues(IDataLayerContext context, IDataTable table)
	{
		int rowCount = table.getRowCount();
		IFormattingService formatter = context.getFormatting();
		ArrayList<TableColumn> columns = table.getColumns();
		int columnCount = columns.size();
		for (int c = 0; c < columnCount; c++)
		{
			TableColumn column = columns.get(c);
			if (column instanceof XmlaMeasureColumn)
			{
				DataColumn dataColumn = table.getDataColumn(c);
				XmlaMeasureColumn measure = (XmlaMeasureColumn)column;
				if (measure.getFormatting() != null && measure.getFormatting() instanceof NumberFormattingSpec && dataColumn.cells != null)
				{
					NumberFormattingSpec formatting = (NumberFormattingSpec)measure.getFormatting();
					for (int r =0; r < rowCount; r++)
					{
						TableCell cell = (TableCell)dataColumn.cells[r];
						if (cell.getValue() instanceof Double)
						{
							cell.updateTableCell(cell.getValue(), formatter.formatNumber(((Double)cell.getValue()), formatting, true));
						}
					}
				}
			}
		}
		return table;
	}
	/**
	 * Changes only a ClientDataTable, in place, and returns the same instance.
	 */
	private static IDataTable fixGrandTotals(IDataTable table)
	{
		// a table with a single row is not treated as having a totals row
		if (table.getRowCount() == 1 && table.hasTotalsRow() && table instanceof ClientDataTable)
		{
			((ClientDataTable)table).setTotalsRow(false);
		}
		return table;
	}
	/**
	 * Holds the prepared spec and MDX for the authenticated callback of executeFilterQuery.
	 */
	class ExecuteFilterQueryState {
		public IDataLayerContext context;
		public XmlaFieldDataRequest request;
		public XmlaDataSpec dataSpec;
		public String mdx;
		public DataLayerDataTableSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Lists the member values of one field for a filter control. The element is cloned into a new
	 * one-row spec, filters and measures are added for dynamic filters, a set expression is
	 * chosen, and the resulting MDX runs after authentication. Validation failures report through
	 * errorHandler and return a fresh handle without a server call.
	 */
	public TaskHandle executeFilterQuery(IDataLayerContext context, XmlaFieldDataRequest request, DataLayerDataTableSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final ExecuteFilterQueryState state = new ExecuteFilterQueryState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		if ((state.request.getRequestContext() instanceof DashboardContext == false))
		{
			state.errorHandler.invoke(new ReportPlusError("Request context is expected to be a DashboardContext"));
			return new TaskHandle();
		}
	
		String cubeName = state.request.getDataSourceItem().getProperties().containsKey("Cube") ? (String)state.request.getDataSourceItem().getProperties().getObjectValue("Cube") : null;
		if (cubeName == null)
		{
			state.errorHandler.invoke(new ReportPlusError("Cube name not specified in data source item"));
			return new TaskHandle();
		}
		
		// Cloned because its filter may be removed below, and that must not affect the request's
		// element.
		Object clone = ((IDashboardModelObject)state.request.getXmlaElement()).clone();
		XmlaDimensionElement xmlaElement = (XmlaDimensionElement)(clone instanceof XmlaDimensionElement ? clone : null);
		state.dataSpec = new XmlaDataSpec();
		state.dataSpec.getRows().add(xmlaElement);
	
		// If not dynamic we're fine with state.dataSpec
		// If dynamic, concatenate filters for fields before, except itself
		if (xmlaElement.getXmlaFilter() != null && xmlaElement.getXmlaFilter().getIsDynamic())
		{
			// A dynamic filter sees only the filters that come before this field in the request's
			// list, plus the request's non-calculated measures.
			addPreviousFilters(state.dataSpec.getFilters(), state.request.getDataSpec().getFilters(), xmlaElement.getUniqueName());
			state.dataSpec.setMeasures(DashboardModelUtils.getNonCalculatedMeasures(state.request.getDataSpec().getMeasures()));
		}
	
		// we need to remove the filter because the filter will likely filter out other values
		if (!state.request.getReturnSelectedValues())
		{
			// Dropping the filter lets the query list every member. When selected values are
			// wanted, the filter is kept because getSelectedItemsSet reads it.
			xmlaElement.setXmlaFilter(null);
		}
	
		SsasQueryBuilder queryBuilder = new SsasQueryBuilder(state.context, (DashboardContext)state.request.getRequestContext(), state.request.getMetadata(), state.dataSpec, cubeName);
	
		String hierarchy = XmlaUtils.getHierarchyForDimensionElement(xmlaElement);
		String setExpression;
		if (state.request.getReturnSelectedValues())
		{
			// No selected values means an empty table is returned at once, with no server call.
			setExpression = getSelectedItemsSet(xmlaElement);
			if (setExpression == null)
			{
				state.handler.invoke(ClientDataTable.empty());
				return new TaskHandle();
			}
		}
		else
		{
			// A null result means getQuerySetExpression has already reported the error, so nothing
			// else is signalled here.
			setExpression = getQuerySetExpression(state.request.getMetadata(), xmlaElement, hierarchy, state.request.getUniqueNameToExpand(), state.errorHandler);
			if (setExpression == null)
			{
				return new TaskHandle();
			}
		}
	
		// An absent maximum is passed as 0.
		int maxRows = NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
		// The hierarchy-based flag is set only for dimension and hierarchy elements while listing
		// members, never when returning selected values.
		state.mdx = queryBuilder.getMdxQueryForFieldValues(hierarchy, setExpression, state.request.getSearchTerm(), isHierarchyBased(xmlaElement) && !state.request.getReturnSelectedValues(), maxRows);
		_logger.debug("Filter Query: {}", state.mdx);
		return runWithAuthenticationInfo(state.context, state.request.getRequestContext(), state.request.getDataSource(), new DataLayerAuthenticatedSuccessBlock() {
			private ExecuteFilterQueryState state;
			public DataLayerAuthenticatedSuccessBlock _init(ExecuteFilterQueryState state) {
				this.state = state;
				return this;
			}					public TaskHandle invoke(AuthenticationInfo authenticationInfo)
			{
				return SsasDataProvider.this.client.executeQuery(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.request.getDataSourceItem(), authenticationInfo, state.request.getMetadata(), state.dataSpec, state.mdx, false, state.handler, state.errorHandler);
			}
		}.	_init(state), state.errorHandler);
	}
	
	/**
	 * Levels and named sets are not hierarchy based.
	 */
	private static boolean isHierarchyBased(XmlaDimensionElement element)
	{
		return element instanceof XmlaDimension || element instanceof XmlaHierarchy;
	}
		/**
		 * Builds an MDX set literal from the selected filter values, each cast to String and
		 * appended as given: values "[A].[x]" and "[A].[y]" give "{[A].[x], [A].[y]}". Returns
		 * null when there is no filter, the filter is not a selected-values filter, or nothing is
		 * selected.
		 */
		private static String getSelectedItemsSet(XmlaDimensionElement element)
	{
		if (element.getXmlaFilter() != null && element.getXmlaFilter().getFilter() != null && element.getXmlaFilter().getFilter().getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
		{
			Filter filter = element.getXmlaFilter().getFilter();
			ArrayList<FilterValue> selectedValues = filter.getSelectedValues();
			if(selectedValues == null || selectedValues.size() == 0)
			{
				return null;
			}
	
			StringBuilder str = new StringBuilder();
			boolean first = true;
			str.append("{");
			for(FilterValue fv : selectedValues)
			{
				if(first)
				{
					first = false;
				}
				else
				{
					str.append(", ");
				}
				str.append((String)fv.getValue());
			}
			str.append("}");
			return NativeDataLayerUtility.getStringFromBuilder(str);
		}
	
		return null;
	}
	
	/**
	 * Builds the set of members a global filter has selected. The first selected item decides the
	 * form: unique names give a set literal, and otherwise captions give a FILTER over all members
	 * of the element. Returns null when nothing is selected or, in the caption form, when no
	 * caption is usable.
	 */
	private static String getGlobalFilterSelectedItemsSet(XmlaGlobalFilter globalFilter, XmlaDimensionElement element)
	{
		ArrayList<GlobalFilterSelectedItem> selectedItems = globalFilter.getSelectedItems();
		if(selectedItems == null || selectedItems.size() == 0)
		{
			return null;
		}
	
		// when the selected items carry member unique names
		if(selectedItems.get(0).getFieldValues().containsKey("MEMBER_UNIQUE_NAME"))
		{
			// Items without a unique name are skipped; if every item lacks one, the result is
			// "{}".
			StringBuilder str = new StringBuilder();
			boolean first = true;
			str.append("{");
			for(GlobalFilterSelectedItem fv : selectedItems)
			{
				String uniqueName = fv.getFieldValues() == null ? null : (String)fv.getFieldValues().getObjectValue("MEMBER_UNIQUE_NAME");
				if(uniqueName == null)
				{
					continue;
				}
	
				if(first)
				{
					first = false;
				}
				else
				{
					str.append(", ");
				}
	
				str.append(uniqueName);
			}
			str.append("}");
			return NativeDataLayerUtility.getStringFromBuilder(str);
		}
		else
		{
			StringBuilder str = new StringBuilder();
	
			// For a dimension the members come from its default hierarchy, giving for example
			// "H.MEMBERS"; other elements use their own unique name. hierarchyUniqueName is only
			// checked for null.
			String elementUniqueName = element instanceof XmlaDimension ? ((XmlaDimension)element).getDefaultHierarchy() : element.getUniqueName();
			String hierarchyUniqueName = XmlaUtils.getHierarchyForDimensionElement(element);
			if(hierarchyUniqueName == null)
			{
				return null;
			}
	
			// we need to filter from all possible members
			String setToFilter = elementUniqueName + ".MEMBERS";
	
			str.append("FILTER(");
			str.append(setToFilter);
			str.append(", ");
	
			boolean first = true;
	
			// Each caption becomes one comparison joined with OR; captions North and Sou"th, for
			// example, give [Measures].[M_CAPTION] = "North" OR [Measures].[M_CAPTION] =
			// "Sou""th". Items without a caption are skipped.
			for(GlobalFilterSelectedItem fv : selectedItems)
			{
				String caption = fv.getFieldValues() == null ? null : (String)fv.getFieldValues().getObjectValue("MEMBER_CAPTION");
				if(caption == null)
				{
					continue;
				}
	
				if(first)
				{
					first = false;
				}
				else
				{
					str.append(" OR ");
				}
	
				str.append("[Measures].[M_CAPTION] = \"");
				// double quotes are escaped by doubling them inside an MDX string literal
				str.append(caption.replace("\"", "\"\""));
				str.append("\"");
			}
	
			// Every item lacked a caption, so no FILTER is produced and the caller answers with an
			// empty table.
			if(first)
			{
				// no items
				return null;
			}
	
			str.append(")");
	
			return NativeDataLayerUtility.getStringFromBuilder(str);
		}
	}
	/**
	 * Holds the prepared spec and MDX for the authenticated callback of executeGlobalFilterQuery.
	 */
	class ExecuteGlobalFilterQueryState {
		public IDataLayerContext context;
		public XmlaGlobalFilterDataRequest request;
		public XmlaDataSpec dataSpec;
		public String mdx;
		public DataLayerDataTableSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Lists the member values a global filter can offer. The filter's element becomes the single
	 * row of a new spec, and earlier compatible global filters and an optional measure are added.
	 * A set expression is then chosen as in executeFilterQuery, and the MDX runs after
	 * authentication.
	 */
	public TaskHandle executeGlobalFilterQuery(IDataLayerContext context, XmlaGlobalFilterDataRequest request, DataLayerDataTableSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final ExecuteGlobalFilterQueryState state = new ExecuteGlobalFilterQueryState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		if ((state.request.getRequestContext() instanceof GlobalFilterContext == false))
		{
			state.errorHandler.invoke(new ReportPlusError("Request context is expected to be a GlobalFilterContext"));
			return new TaskHandle();
		}
	
		String cubeName = state.request.getDataSourceItem().getProperties().containsKey("Cube") ? (String)state.request.getDataSourceItem().getProperties().getObjectValue("Cube") : null;
		if (cubeName == null)
		{
			state.errorHandler.invoke(new ReportPlusError("Cube name not specified in data source item"));
			return new TaskHandle();
		}
	
		// The new data spec needs:
		// - metadata -> field from which we are filtering
		// - measures -> getting all values
		// - filters -> applying all filters of the global filters
	
		XmlaGlobalFilter globalFilter = state.request.getGlobalFilter();
		// A null element means the lookup has already reported the error.
		XmlaDimensionElement xmlaElement = getGlobalFilterXmlaElement(state.request.getMetadata(), globalFilter, state.errorHandler);
		if (xmlaElement == null)
		{
			return new TaskHandle();
		}
	
		state.dataSpec = new XmlaDataSpec();
		// this will only have one row. It may be the hierarchy or one level to filter from
		state.dataSpec.getRows().add(xmlaElement);
	
		if (globalFilter.getIsDynamic())
		{
			// DashboardModelUtils reduces the request's global filters to the earlier ones
			// compatible with this one, and each becomes a filter on the new spec.
			ArrayList<GlobalFilter> previousGlobalFilters = DashboardModelUtils.getPreviousCompatibleGlobalFilters(state.request.getGlobalFilters(), globalFilter);
			boolean ok = addPreviousGlobalFilters(state.request.getMetadata(), state.dataSpec.getFilters(), previousGlobalFilters, state.errorHandler);
			if (!ok)
			{
				return new TaskHandle();
			}
		}
	
		// The optional measure is looked up in the metadata; a missing one aborts with an error
		// naming it.
		if (globalFilter.getMeasureUniqueName() != null)
		{
			XmlaMeasure measure = state.request.getMetadata().getMeasure(globalFilter.getMeasureUniqueName());
			if (measure == null)
			{
				state.errorHandler.invoke(new ReportPlusError("Measure not found: " + globalFilter.getMeasureUniqueName()));
				return new TaskHandle();
			}
			state.dataSpec.getMeasures().add(measure);
		}
	
		SsasQueryBuilder queryBuilder = new SsasQueryBuilder(state.context, (DashboardContext)(state.request.getRequestContext()), state.request.getMetadata(), state.dataSpec, cubeName);
	
		// set expression has three options: 
		// - there are selected values that can be used to build a set
		// - there are drill members
		// - there is no dril down and we need to filter from hierarchy
	
		String hierarchy = XmlaUtils.getHierarchyForDimensionElement(xmlaElement);
		String setExpression;
		if (state.request.getReturnSelectedValues())
		{
			// Selected items come from the global filter itself rather than from an XmlaFilter on
			// the element.
			setExpression = getGlobalFilterSelectedItemsSet(globalFilter, xmlaElement);
			if (setExpression == null)
			{
				state.handler.invoke(ClientDataTable.empty());
				return new TaskHandle();
			}
		}
		else
		{
			setExpression = getQuerySetExpression(state.request.getMetadata(), xmlaElement, hierarchy, state.request.getUniqueNameToExpand(), state.errorHandler);
			if (setExpression == null)
			{
				return new TaskHandle();
			}
		}
	
		int maxRows = NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ? 0 : NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
		// Hierarchy based whenever no level is configured, that is, for hierarchy and dimension
		// filters.
		boolean isHierarchyBased = globalFilter.getLevelUniqueName() == null;
		state.mdx = queryBuilder.getMdxQueryForFieldValues(hierarchy, setExpression, state.request.getSearchTerm(), isHierarchyBased, maxRows);
		_logger.debug("Global Filter Query: {}", state.mdx);
		return runWithAuthenticationInfo(state.context, state.request.getRequestContext(), state.request.getDataSource(), new DataLayerAuthenticatedSuccessBlock() {
			private ExecuteGlobalFilterQueryState state;
			public DataLayerAuthenticatedSuccessBlock _init(ExecuteGlobalFilterQueryState state) {
				this.state = state;
				return this;
			}					public TaskHandle invoke(AuthenticationInfo authenticationInfo)
			{
				return SsasDataProvider.this.client.executeQuery(state.context, state.request.getRequestContext(), state.request.getDataSource(), state.request.getDataSourceItem(), authenticationInfo, state.request.getMetadata(), state.dataSpec, state.mdx, false, state.handler, state.errorHandler);
			}
		}.	_init(state), state.errorHandler);
	}
	
	/**
	 * Resolves the filter's target by priority: level, then hierarchy, then dimension, each looked
	 * up in the metadata. A missing object, or a filter with none of the three names, reports an
	 * error and returns null. The metadata's own object is returned, not a copy.
	 */
	private XmlaDimensionElement getGlobalFilterXmlaElement(XmlaMetadata metadata, XmlaGlobalFilter globalFilter, DataLayerErrorBlock errorHandler)
	{
		if(globalFilter.getLevelUniqueName() != null)
		{
			XmlaHierarchyLevel level = metadata.getLevel(globalFilter.getLevelUniqueName());
			if (level == null)
			{
				errorHandler.invoke(new ReportPlusError("Level not found: " + globalFilter.getLevelUniqueName()));
				return null;
			}
	
			return level;
		}
		else if (globalFilter.getHierarchyUniqueName() != null)
		{
			XmlaHierarchy hierarchy = metadata.getHierarchy(globalFilter.getHierarchyUniqueName());
			if (hierarchy == null)
			{
				errorHandler.invoke(new ReportPlusError("Hierarchy not found: " + globalFilter.getHierarchyUniqueName()));
				return null;
			}
	
			return hierarchy;
		}
		else if(globalFilter.getDimensionUniqueName() != null)
		{
			XmlaDimension dimension = metadata.getDimension(globalFilter.getDimensionUniqueName());
			if (dimension == null)
			{
				errorHandler.invoke(new ReportPlusError("Dimension not found: " + globalFilter.getDimensionUniqueName()));
				return null;
			}
	
			return dimension;
		}
		else
		{
			errorHandler.invoke(new ReportPlusError("Global Filter not configured: " + globalFilter.getId()));
			return null;
		}
	}
	

	/** 
	 Concatenates filters for fields before except itself
	*/
	private void addPreviousFilters(ArrayList<XmlaDimensionElement> targetFilters, ArrayList<XmlaDimensionElement> srcFilters, String uniqueName)
	{
		// Order matters: filters are copied until the first one with the given unique name, so for
		// filters A, B, C and field B only A is added. If the field is absent, every filter is
		// copied.
		for (XmlaDimensionElement f : srcFilters)
		{
			if (f.getUniqueName().equals(uniqueName))
			{
				break;
			}
	
			targetFilters.add(f);
		}
	}
	
	/**
	 * Turns each earlier XMLA global filter into a cloned dimension element whose XmlaFilter holds
	 * that filter's selected items; other global filter types are skipped. Returns false at the
	 * first filter that cannot be resolved, leaving the elements already added in targetFilters.
	 */
	private boolean addPreviousGlobalFilters(XmlaMetadata metadata, ArrayList<XmlaDimensionElement> targetFilters, ArrayList<GlobalFilter> previousFilters, DataLayerErrorBlock errorHandler)
	{
		// measureUniqueName is ignored and processed outside
	
		for (GlobalFilter gf : previousFilters)
		{
			if(gf instanceof XmlaGlobalFilter)
			{
				XmlaGlobalFilter xmlaGf = (XmlaGlobalFilter)gf;
				XmlaDimensionElement element = getGlobalFilterXmlaElement(metadata, xmlaGf, errorHandler);
				if (element == null)
				{
					return false;
				}
	
				// Cloned so the new filter does not change the metadata's element.
				element = (XmlaDimensionElement)((IDashboardModelObject)element).clone();
				element.setXmlaFilter(new XmlaFilter());
				element.getXmlaFilter().setFilter(createFilterFromGlobalFilterSelectedItems(xmlaGf.getSelectedItems()));
				// The filter's unique name follows the element's own.
				element.getXmlaFilter().setUniqueName(element.getUniqueName());
	
				targetFilters.add(element);
			}
		}
	
		return true;
	}
	
	/**
	 * Starts as an ALL_VALUES string filter and switches to SELECTED_VALUES only once at least one
	 * item has both a caption and a unique name. Example: three items, one without a unique name,
	 * give two filter values and SELECTED_VALUES; with no usable items the filter stays
	 * ALL_VALUES.
	 */
	private Filter createFilterFromGlobalFilterSelectedItems(ArrayList<GlobalFilterSelectedItem> selectedItems)
	{
		StringFilter filter = new StringFilter();
		filter.setFilterType(DashboardFilterEnumType.ALL_VALUES);
		if(selectedItems == null || selectedItems.size() == 0)
		{
			return filter;
		}
	
		for (GlobalFilterSelectedItem selectedItem : selectedItems)
		{
			NativeTypedDictionary values = selectedItem.getFieldValues();
			if (values == null)
			{
				continue;
			}
	
			String caption = (String)values.getObjectValue("MEMBER_CAPTION");
			String uniqueName = (String)values.getObjectValue("MEMBER_UNIQUE_NAME");
			if (caption == null || uniqueName == null)
			{
				continue;
			}
	
			filter.getSelectedValues().add(DashboardModelUtils.createFilterValue(caption, uniqueName));
		}
	
		if (filter.getSelectedValues().size() > 0)
		{
			filter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
		}
	
		return filter;
	}
	/**
	 * Picks the member set to list: a named set's unique name, every member of a level, or the
	 * children of a member for hierarchies and dimensions. Reports an error and returns null only
	 * when the hierarchy cannot be found.
	 */
	private static String getQuerySetExpression(XmlaMetadata metadata, XmlaDimensionElement xmlaElement, String hierarchy, String uniqueNameToExpand, DataLayerErrorBlock errorHandler)
	{
		String setExpression;
		if (xmlaElement instanceof XmlaSet)
		{
			setExpression = xmlaElement.getUniqueName();
		}
		else if (xmlaElement instanceof XmlaHierarchyLevel)
		{
			setExpression = xmlaElement.getUniqueName() + ".MEMBERS";
		}
		else
		{
			// A hierarchy element is used directly; a dimension is resolved through the hierarchy
			// name passed in.
			XmlaHierarchy h = xmlaElement instanceof XmlaHierarchy ? (XmlaHierarchy)xmlaElement : metadata.getHierarchy(hierarchy);
			String parentUniqueName = uniqueNameToExpand;
			if (h == null)
			{
				errorHandler.invoke(new ReportPlusError("Hierarchy not found: " + hierarchy));
				return null;
			}
	
			// Without a member to expand, the top of the hierarchy is listed: the all member if
			// there is one, otherwise the default member. An all member [H].[All], for example,
			// gives [H].[All].CHILDREN.
			if (parentUniqueName == null)
			{
				parentUniqueName = StringHelper.isNullOrEmpty(h.getAllMember()) ? h.getDefaultMember() : h.getAllMember();
			}
	
			setExpression = parentUniqueName + ".CHILDREN";
		}
		return setExpression;
	}
	// methods to expose internal functions publicly
	
	/** 
	 Returns the cache key for the given authentication info
	*/
	public static String getCacheKeyForAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, AuthenticationInfo authenticationInfo)
	{
		return ProvidersHelper.getCacheKey(context, requestContext, ds, authenticationInfo);
	}
	
	/**
	 * Holds the inputs of getCacheKeyForDataSourceAuthentication for its callback.
	 */
	class GetCacheKeyForDataSourceAuthenticationState {
		public IDataLayerContext context;
		public IDataLayerRequestContext requestContext;
		public BaseDataSource ds;
		public DataLayerStringSuccessBlock handler;
	}
	
	/** 
	 Resolves the authentication info of the data source and returns its cache key
	*/
	public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetCacheKeyForDataSourceAuthenticationState state = new GetCacheKeyForDataSourceAuthenticationState();
		state.context = context;
		state.requestContext = requestContext;
		state.ds = ds;
		state.handler = handler;
		// Passes willUseConnection false; the callback computes the key from the resolved info and
		// returns a fresh handle. The method returns nothing, so that handle is not exposed, and
		// errorHandler is passed directly instead of through the state.
		runWithAuthenticationInfo(state.context, state.requestContext, state.ds, false, new DataLayerAuthenticatedSuccessBlock() {
			private GetCacheKeyForDataSourceAuthenticationState state;
			public DataLayerAuthenticatedSuccessBlock _init(GetCacheKeyForDataSourceAuthenticationState state) {
				this.state = state;
				return this;
			}					public TaskHandle invoke(AuthenticationInfo authenticationInfo)
			{
				String cacheKey = SsasDataProvider.getCacheKeyForAuthentication(state.context, state.requestContext, state.ds, authenticationInfo);
				state.handler.invoke(cacheKey);
				return new TaskHandle();
			}
		}.	_init(state), errorHandler
		);
	}
	
	public IMetadataProvider getMetadataProvider()
	{
		// Returns a new provider on each call, sharing this provider's client and Azure flag.
		return new SsasMetadataProvider(this.isAzureAS, this.client);
	}
	public void clearCache()
	{
		// Clearing the cache here means restarting the client; the per-data-source variant below
		// does nothing.
		client.restart();
	}
	
	public void clearDataSourceCache(BaseDataSource ds)
	{
		// Nothing to do
	}
	
	/**
	 * startTime is taken before authentication, so the logged time includes it.
	 */
	class GetSchemaDatasetState {
		public IDataLayerContext context;
		public XmlaSchemaDatasetRequest request;
		public DataLayerListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public long startTime;
	}
	
	/**
	 * Resolves authentication, asks the client for the named schema rowset with the request's
	 * restrictions, and logs the schema description with the elapsed time before passing the list
	 * on unchanged.
	 */
	public TaskHandle getSchemaDataset(IDataLayerContext context, final XmlaSchemaDatasetRequest request, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		final GetSchemaDatasetState state = new GetSchemaDatasetState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.startTime = NativeDataLayerUtility.getCurrentTime();
		return runWithAuthenticationInfo(state.context, state.request.getContext(), state.request.getDataSource(), new DataLayerAuthenticatedSuccessBlock() {
			private GetSchemaDatasetState state;
			public DataLayerAuthenticatedSuccessBlock _init(GetSchemaDatasetState state) {
				this.state = state;
				return this;
			}					public TaskHandle invoke(AuthenticationInfo authenticationInfo)
			{
				return SsasDataProvider.this.client.getSchemaDataset(state.context, state.request.getContext(), state.request.getDataSource(), authenticationInfo, state.request.getSchemaName(), state.request.getRestrictions(), new DataLayerListSuccessBlock() {
					private GetSchemaDatasetState state;
					public DataLayerListSuccessBlock _init(GetSchemaDatasetState state) {
						this.state = state;
						return this;
					}					public void invoke(ArrayList list)
					{
						_logger.debug("GetSchemaDataset: {} time: {} ms.", SsasDataProvider.getSchemaRequestDescription(state.request), NativeDataLayerUtility.getElapsedMilliseconds(state.startTime));
						state.handler.invoke(list);
					}
				}.	_init(state), state.errorHandler);
			}
		}.	_init(state), state.errorHandler);
	}
	
	/**
	 * Formats a schema request for logging; schema S with restrictions A=1 and B=x, for example,
	 * gives "S(A=1, B=x)". With no restrictions only the name is written, and values are printed
	 * with toString.
	 */
	private static String getSchemaRequestDescription(XmlaSchemaDatasetRequest request)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(request.getSchemaName());
		if (request.getRestrictions() != null && request.getRestrictions().size() > 0)
		{
			builder.append("(");
			boolean first = true;
			for (String k : NativeDataLayerUtility.getCPDictionaryKeys(request.getRestrictions()))
			{
				if (first)
				{
					first = false;
				}
				else
				{
					builder.append(", ");
				}
				builder.append(k);
				builder.append("=");
				builder.append(request.getRestrictions().get(k).toString());
			}
			builder.append(")");
		}
		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}
	
	class VerifyConnectionState {
		public IDataLayerContext context;
		public ProviderVerifyConnectionRequest request;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
	}
	
	/**
	 * Both paths reach the client with a new request built from the data source and the
	 * authentication info, carrying a copy of the caller's context. Without authentication info in
	 * the request, the info is resolved first; with it, empty credentials are unwrapped by
	 * ProvidersHelper and the client is called at once.
	 */
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		final VerifyConnectionState state = new VerifyConnectionState();
		state.context = context;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		if (state.request.getAuthenticationInfo() == null)
		{
			return runWithAuthenticationInfo(state.context, state.request.getContext(), state.request.getDataSource(), new DataLayerAuthenticatedSuccessBlock() {
				private VerifyConnectionState state;
				public DataLayerAuthenticatedSuccessBlock _init(VerifyConnectionState state) {
					this.state = state;
					return this;
				}					public TaskHandle invoke(AuthenticationInfo authenticationInfo)
				{
					ProviderVerifyConnectionRequest verifyRequest = new ProviderVerifyConnectionRequest(state.request.getDataSource(), authenticationInfo);
					verifyRequest.getContext().copyFromContext(state.request.getContext());
					return SsasDataProvider.this.client.verifyConnection(state.context, verifyRequest, state.handler, state.errorHandler);
				}
			}.	_init(state), state.errorHandler);
		}
		else
		{
			ProviderVerifyConnectionRequest verifyRequest = new ProviderVerifyConnectionRequest(state.request.getDataSource(), ProvidersHelper.unwrapEmptyCredentials(state.request.getAuthenticationInfo()));
			verifyRequest.getContext().copyFromContext(state.request.getContext());
			return client.verifyConnection(state.context, verifyRequest, state.handler, state.errorHandler);
		}
	}
	
	private TaskHandle runWithAuthenticationInfo(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, DataLayerAuthenticatedSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// The common case: authentication for a query that will use the connection.
		return runWithAuthenticationInfo(context, requestContext, dataSource, true, handler, errorHandler);
	}
	
	private TaskHandle runWithAuthenticationInfo(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource dataSource, boolean willUseConnection, DataLayerAuthenticatedSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Credentials are required unless the client accepts empty credentials for this data
		// source; AzureASTokenUtils resolves the info and runs handler with it.
		return AzureASTokenUtils.runWithAuthenticationInfo(context, requestContext, dataSource, !client.supportsEmptyCredentials(context, dataSource), willUseConnection, handler, errorHandler);
	}
	
	/** 
	 Not supported by this provider; always reports an error
	*/
	public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Reports synchronously and returns a fresh handle; the request is never read.
		errorHandler.invoke(new ReportPlusError("Internal error: unexpected call to verify datasource"));
		return new TaskHandle();
	}
}
