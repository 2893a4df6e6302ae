/*
 * Adapts an IQueryInterpreterConnector to the data-layer provider interfaces. The constructor
 * reads the connector's disabilities map to set the filter, sorting and aggregation capability
 * flags. It then builds an ordered list of query steps: rewriters for unsupported functions and
 * aggregations, optional subquery steps, and a final step that invokes the connector. That list is
 * wrapped in one Engine2AdapterQueryRunner. loadData, loadDistinctValues and getAggregationDataset
 * all send their queries through that shared runner. Schema and metadata calls are delegated to
 * adapters that are passed in or built at construction.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.ObjectExecutionBlock;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardSortingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.dashboardmodel.Widget;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSchemaSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderFieldDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderSchemaRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.WidgetContext;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderChildrenRequest;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderRootRequest;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.blending.IProvideServerSideProcessingDelegate;
import com.lorvotor.reportplus.datalayer.engine.blending.ServerSideProcessingTransformer;
import com.lorvotor.reportplus.datalayer.engine.db.DbDataset;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;
import com.lorvotor.reportplus.datalayer.providers.BaseDataProvider;
import com.lorvotor.reveal.core.Disabilities;
import com.lorvotor.reveal.core.Functions;
import com.lorvotor.reveal.core.IQueryInterpreterConnector;
import com.lorvotor.reveal.core.query.TableNode;
import com.lorvotor.reveal.core.sql.ISqlDataStore;
import com.lorvotor.reveal.e2adapter.sql.SqlMetadataProviderAdapter;
import com.lorvotor.reveal.e2adapter.sql.SqlSchemaAdapter;
import com.lorvotor.reveal.engine.ConnectorInvokingExecutionStep;
import com.lorvotor.reveal.engine.CountNonEmptyRewriter;
import com.lorvotor.reveal.engine.CurrentTimeZoneRewriter;
import com.lorvotor.reveal.engine.FMonthRewriter;
import com.lorvotor.reveal.engine.FQuarterRewriter;
import com.lorvotor.reveal.engine.FYearRewriter;
import com.lorvotor.reveal.engine.FixedValueFunctionRewriter;
import com.lorvotor.reveal.engine.QuarterRewriter;
import com.lorvotor.reveal.engine.QueryRewriteStep;
import com.lorvotor.reveal.engine.ScalarSubQueryStep;
import com.lorvotor.reveal.engine.TableSubQueryStep;
import com.lorvotor.reveal.engine.VarianceToSquaredStdRewriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance is bound to one connector, and its capability flags and query pipeline are fixed
 * when the constructor runs.
 */
public class Engine2ConnectorAdapter  extends BaseDataProvider implements ITableAggregationDataProvider, IServerSideProcessingTransformer{
	/**
	 * Only used to log disabilities that no query step handles.
	 */
	private static ILogger logger = 
			 LoggerFactory.getInstance().getLogger("Engine2ConnectorAdapter");

	/**
	 * Besides serving metadata, this gets its supported-function list set by createQuerySteps when
	 * it is not null.
	 */
	private SqlMetadataProviderAdapter metadataProvider;
	private IQueryInterpreterConnector interpreterConnector;
	/**
	 * Only assigned when the connector is an ISqlDataStore; getSchema calls it directly.
	 */
	private SqlSchemaAdapter sqlSchemaAdapter;
	private Engine2AdapterQueryRunner queryRunner;
	
	/**
	 * Set when the connector's disabilities map lacks the queries key, and returned by the filter,
	 * distinct and aggregation capability checks.
	 */
	private boolean hasQuerySupport;
	private boolean hasSortingSupport;
	
	/**
	 * Only assigned when the connector implements IProvideServerSideProcessingDelegate; otherwise
	 * transformToServerSideProcessing reports an error.
	 */
	private ServerSideProcessingTransformer serverSideProcessingTransformer;
	private String connectorId;
	
	public Engine2ConnectorAdapter(SqlMetadataProviderAdapter metadataProvider, IQueryInterpreterConnector interpreterConnector, String connectorId){
		
		this.metadataProvider = metadataProvider;
		this.interpreterConnector = interpreterConnector;
		this.connectorId = connectorId;
		
		if(interpreterConnector instanceof ISqlDataStore){
			sqlSchemaAdapter = new SqlSchemaAdapter((ISqlDataStore)interpreterConnector);			
		}
		
		// A disability counts as present when its key is in the map; the map's values are never
		// read here.
		hasQuerySupport = !interpreterConnector.getDisabilities().containsKey(Disabilities.queries);
		hasSortingSupport = !interpreterConnector.getDisabilities().containsKey(Disabilities.sorting);

		// createQuerySteps reads interpreterConnector, metadataProvider and connectorId, so this
		// call has to stay after those assignments.
		queryRunner = new Engine2AdapterQueryRunner(createQuerySteps());
		
		if(interpreterConnector instanceof IProvideServerSideProcessingDelegate)
		{
			serverSideProcessingTransformer = new ServerSideProcessingTransformer((IProvideServerSideProcessingDelegate)interpreterConnector);
		}
	}
	
	/**
	 * Builds the pipeline in a fixed order: an optional QueryRewriteStep, then optional scalar and
	 * table subquery steps, then the connector execution step, which is always last. It works on
	 * the map returned by copyDictionary and removes each disability once a step takes it over, so
	 * the keys left at the end are the unhandled ones.
	 */
	private ArrayList createQuerySteps(){
		
		ArrayList stepList = new ArrayList();
		
    	HashMap remainingDisabilities = NativeDictionaryUtility.copyDictionary(interpreterConnector.getDisabilities());
    	
    	// A connector without query support gets no rewrite or subquery steps, only the final
    	// execution step. The key is removed so it is neither logged nor subtracted from the
    	// supported functions.
    	if(remainingDisabilities.containsKey(Disabilities.queries)){
    		//no query necessary
    		remainingDisabilities.remove(Disabilities.queries);
    	}
    	else{
    		
    		if(!remainingDisabilities.containsKey(Disabilities.postSummarizationFilters)){
    			//TODO implement transformation for post-summarization filters
    			throw new RuntimeException("PostSummarizationFilter transformation not yet implemented");
    		}
    		
    		// When queries are supported, this key is known to be present at this point; removing
    		// it keeps it out of the leftover set.
    		remainingDisabilities.remove(Disabilities.postSummarizationFilters);

    		
    		// Rewriters are appended in the order of the calls below, and all of them go into a
    		// single QueryRewriteStep.
    		ArrayList rewriteList = new ArrayList();
    		
        	// Aggregation-type disabilities are keyed through
        	// Disabilities.aggregationTypeDisability, so they share the map with function names.
        	ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,    				
    				Disabilities.aggregationTypeDisability(DashboardAggregationType.VARIANCE), 
    				new ObjectExecutionBlock() { public Object invoke() { return new VarianceToSquaredStdRewriter(); } } );
        	
        	ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,    				
    				Disabilities.aggregationTypeDisability(DashboardAggregationType.COUNT_NON_EMPTY), 
    				new ObjectExecutionBlock() { public Object invoke() { return new CountNonEmptyRewriter(); } } );
    		
			
    		// FYEAR2 and FYEAR share FYearRewriter and differ only in the flag passed to it.
    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				Functions.FYEAR2, 
    				new ObjectExecutionBlock() { public Object invoke() { return new FYearRewriter(false); } } );
    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				Functions.FYEAR, 
    				new ObjectExecutionBlock() { public Object invoke() { return new FYearRewriter(true); } } );
    		
    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				Functions.FQUARTER, 
    				new ObjectExecutionBlock() { public Object invoke() { return new FQuarterRewriter(); } } );

    		// The rewriter receives a block, not a value, so the UTC time is not captured here
    		// when the pipeline is built.
    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				 Functions.NOW, 
    				new ObjectExecutionBlock() { public Object invoke() { return new FixedValueFunctionRewriter(
    							Functions.NOW, 
    							new ObjectExecutionBlock() { public Object invoke() { return NativeDateUtility.utcNow(); } }); 
    					}});
    		
    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				 Functions.TODAY, 
    				new ObjectExecutionBlock() { public Object invoke() { return new FixedValueFunctionRewriter(
    							Functions.TODAY, 
    							new ObjectExecutionBlock() { public Object invoke() { return NativeDateUtility.utcToday(); } }); 
    					}});
    		
    		// EMPTY is given a block that yields null as its fixed value.
    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				 Functions.EMPTY, 
    				new ObjectExecutionBlock() { public Object invoke() { return new FixedValueFunctionRewriter(
    							Functions.EMPTY, 
    							new ObjectExecutionBlock() { public Object invoke() { return null; } }); 
    					}});

    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				 Functions.FMONTH2, 
    				new ObjectExecutionBlock() { public Object invoke() { return new FMonthRewriter(); 
    					}});

    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				 Functions.QUARTER, 
    				new ObjectExecutionBlock() { public Object invoke() { return new QuarterRewriter(); 
    					}});
    		
    		ensureDisabilityHandling(remainingDisabilities, 
    				rewriteList,
    				 Functions.CURRENTTIMEZONE, 
    				new ObjectExecutionBlock() { public Object invoke() { return new CurrentTimeZoneRewriter(); 
    					}});
    		
    		// The rewrite step is added only when at least one rewriter was created, which keeps
    		// an empty step out of the pipeline.
    		if(rewriteList.size() > 0){
    			stepList.add(new QueryRewriteStep(rewriteList));
    		}
    		// Both subquery steps run through the connector's own query loader, the same one the
    		// final execution step uses.
    		if(remainingDisabilities.containsKey(Disabilities.scalarSubQueryForFilters)){
    			remainingDisabilities.remove(Disabilities.scalarSubQueryForFilters);
    			stepList.add(new ScalarSubQueryStep(interpreterConnector.getQueryLoader()));
    		}
    		if(remainingDisabilities.containsKey(Disabilities.tableSubQueryForFilters)){
    			remainingDisabilities.remove(Disabilities.tableSubQueryForFilters);
    			stepList.add(new TableSubQueryStep(interpreterConnector.getQueryLoader()));
    		}
    	}
    	
    	
		// Whatever remains has no step handling it, and is only logged at debug level.
		if(remainingDisabilities.size() > 0){
			logger.debug("Connector {} has the following disabilities: {}", connectorId, NativeDictionaryUtility.getKeys(remainingDisabilities));
		}
		
		// Added for every connector, including those without query support, so every pipeline ends
		// by invoking the connector.
		stepList.add(new ConnectorInvokingExecutionStep(interpreterConnector.getQueryLoader()));
		
		// Functions handled by a rewriter stay listed as supported. Example: if FYEAR is a
		// disability, FYearRewriter consumes it, so FYEAR is still advertised.
		if(metadataProvider != null){
			// Only the leftover disabilities are excluded here, so functions taken over by a
			// rewriter are still reported as supported.
			metadataProvider.setSupportedFunctions(getSupportedFunctions(remainingDisabilities));
		}
		
		return stepList;
	}
	
	/**
	 * The factory runs only when the key is present, so no rewriter is built for a function the
	 * connector supports. Removing the key means a later call for the same key adds nothing.
	 */
	private void ensureDisabilityHandling(HashMap remainingDisabilities, 
			ArrayList rewriteList,
			String disability, 
			ObjectExecutionBlock rewriterFactory){

		if(remainingDisabilities.containsKey(disability)){
			remainingDisabilities.remove(disability);
			rewriteList.add(rewriterFactory.invoke());
		}
	}

	/**
	 * Example: allFunctions [NOW, TODAY, FYEAR] with remaining keys {TODAY, queries} gives [NOW,
	 * FYEAR]. Keys that are not function names, such as aggregation disabilities, match nothing
	 * and are ignored by removeAll.
	 */
	private static ArrayList<String> getSupportedFunctions(HashMap remainingDisabilities){
		
		// removeAll runs on the list returned by copyList, not on Functions.allFunctions itself.
		ArrayList tmpList = NativeDataLayerUtility.copyList(Functions.allFunctions);
		tmpList.removeAll(NativeDictionaryUtility.getKeys(remainingDisabilities));
		
		return DataLayerUtility.convertNativeStringListFromCPList(tmpList);
	}
	
	@Override
	public IMetadataProvider getMetadataProvider(){
		return this.metadataProvider;
	}
	
	@Override
	public String getProviderKey(){
		return connectorId;
	}
	
	/**
	 * Treats a successful listing of the root's children as a successful connection. The children
	 * are discarded and only the success block is called. The root itself is fetched synchronously
	 * before the child request starts.
	 */
	@Override
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		
		
		// The anonymous success block captures this variable, so it has to be final.
		final DataLayerSuccessBlock closureHandler = handler;
		
		MetadataProviderRootRequest rootRequest = new MetadataProviderRootRequest(request.getDataSource());
		MetadataItem rootMetadataItem = metadataProvider.getRoot(context,  rootRequest);
		
		MetadataProviderChildrenRequest childrenRequest = 
				new MetadataProviderChildrenRequest(request.getDataSource(), rootMetadataItem);
		
		return metadataProvider.getChildren(context, 
				childrenRequest, 			
				new DataLayerMetadataItemListSuccessBlock(){
					public void invoke(ArrayList<MetadataItem> obj){
						closureHandler.invoke();
					}
				}, 
				errorHandler);
	}
	
	@Override
	public TaskHandle getSchema(IDataLayerContext context, ProviderSchemaRequest request,
			DataLayerSchemaSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		
		// Relies on sqlSchemaAdapter, which exists only for ISqlDataStore connectors.
		return sqlSchemaAdapter.getSchema(context, request, handler, errorHandler);

	}
	
	
	/**
	 * Turns the request into a limit and offset and forwards everything to the static loadData.
	 */
	@Override
	public TaskHandle loadData(IDataLayerContext context, ProviderDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		
		ArrayList<Field> selectedFields = request.getSelectedFields();

		ArrayList<Field> filters = request.getFilters();

		Number maxRows = request.getMaxRows();
		
		RequestContext requestContext = request.getRequestContext();
		
		BaseDataSource dataSource = request.getDataSource();
		BaseDataSourceItem dataSourceItem = request.getDataSourceItem();

		Number limit;
		Number offset = null;

		// Paging is used only when both page size and start index are set. For example, page size
		// 50 with start index 100 gives limit 50 and offset 100. If either is missing, limit is
		// maxRows and offset stays null.
		if (!NativeNullableUtility.isNullInt(request.getPagingPageSize()) && !NativeNullableUtility.isNullInt(request.getPagingStartIndex())) {

			// paging settings take precedence over maxRows
			limit = request.getPagingPageSize();
			offset = request.getPagingStartIndex();
		} else {
			limit = maxRows;
		}
		
		return loadData(interpreterConnector,
				queryRunner,
				context,
				requestContext,
				dataSource, 
				dataSourceItem,
				selectedFields,
				filters,
				loader,
				limit,
				offset,
				handler,
				errorHandler);		
	}
	
	/**
	 * Static, so callers can pass their own connector and runner. It transforms the fields and
	 * filters into a TableNode, prepares the loader with a schema derived from the selected
	 * fields, and hands the query to the runner. Results and failures are reported through handler
	 * and errorHandler, and the returned TaskHandle is a new one.
	 */
	public static TaskHandle loadData(IQueryInterpreterConnector interpreterConnector,
			Engine2AdapterQueryRunner queryRunner,
			IDataLayerContext context,
			IDataLayerRequestContext requestContext, 
			BaseDataSource dataSource, 
			BaseDataSourceItem dataSourceItem, 
			ArrayList<Field> selectedFields, 
			ArrayList<Field> filters, 
			IDataLoader loader,
			Number maxRows, 
			Number offset, 
			DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler){
		
		WidgetRequestToQueryTransformer transformer = new WidgetRequestToQueryTransformer(context, requestContext, true);
		
		// An empty column list is passed, so the query is built only from selectedFields and
		// filters.
		TableNode query = 
				transformer.transform(selectedFields, filters, new ArrayList<TableSchemaColumn>(), maxRows, offset);
		
		ArrayList<TableSchemaColumn> schema = EngineUtility.tableSchemaColumnList(selectedFields);
		
		// If the loader's prepare returns null, the query is never run and an empty TaskHandle is
		// returned.
		if(loader.prepare(schema, context, errorHandler) == null)
			return new TaskHandle();
		
		// A service locator is created from the context for each request and given to the runner
		// together with the query.
		queryRunner.run(context.getServiceLocatorFactory().create(context, requestContext), 
				interpreterConnector, dataSource, dataSourceItem,
				query, loader,
				selectedFields, 
				handler, errorHandler);
		return new TaskHandle();
	}
	
	/**
	 * Builds a one-field request whose summarization has that field as its only row, then runs it
	 * as a columns query through Engine2AggregationDatasetStorageAdapter.
	 */
	@Override
	public TaskHandle loadDistinctValues(IDataLayerContext context, ProviderFieldDataRequest request, IDataLoader loader, DataLayerSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		final ArrayList<Field> selectedFields = new ArrayList<Field>(); 

		Field selectedField = new Field(request.getFieldName(), request.getFieldType());

		selectedFields.add(selectedField);
		
		ArrayList<Field> filters = new ArrayList<Field>();

		// Filters from the request come first; the search and sort handling below can append the
		// selected field after them.
		filters.addAll(request.getFilters());
		
		// A non-empty search term becomes a CONTAINS rule filter set on the selected field itself,
		// and that field is added to the filters.
		if (!StringHelper.isNullOrEmpty(request.getSearchTerm())) {

			// set the text filter by search term
			StringFilter sf = new StringFilter();

			sf.setFilterType(DashboardFilterEnumType.FILTER_BY_RULE);
			sf.setRuleType(DashboardStringRuleType.CONTAINS);
			sf.setValue(request.getSearchTerm());

			selectedField.setFilter(sf);

			filters.add(selectedField);
		}

		// Sorting is set on the same Field object. The identity check keeps it from being added a
		// second time. Example: with search term "ab" and sorting on, the field is added once and
		// carries both its filter and ASC sorting.
		if (request.getSort()) {

			selectedField.setSorting(DashboardSortingType.ASC);

			if (!fieldListContains(filters, selectedField)) {

				filters.add(selectedField);
			}
		}
		
		final SummarizationSpec summSpec = new SummarizationSpec();

		summSpec.addRegularRow(request.getFieldName());
		
		Engine2AggregationDatasetStorageAdapter.runColumnsQuery(
				queryRunner,
				context,				
				request.getRequestContext(),
				interpreterConnector,
				loader,
				request.getDataSource(),
				request.getDataSourceItem(),
				selectedFields,
				filters,
				summSpec,
				NativeNullableUtility.isNullInt(request.getMaxRows()) ? 0 : NativeNullableUtility.unwrapInt(request.getMaxRows()),				
				handler,
				errorHandler);
		
		return new TaskHandle();
	}
	
	/**
	 * Compares references with ==, not equals, so only the same Field instance counts as
	 * contained.
	 */
	private boolean fieldListContains(ArrayList<Field> list, Field item){
		for(int i = 0; i < list.size(); i ++){
			if(list.get(i) == item) return true;
		}
		
		return false;
	}

	@Override
	public boolean isColumnSelectionSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
		return true;
	}
	
	@Override
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter){
		return hasQuerySupport;
	}
	
	@Override
	public boolean isSortingSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
		return hasSortingSupport;
	}
	
	@Override
	public boolean isDistinctSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field) {
		return hasQuerySupport;
	}
	
	@Override
	public boolean isDistinctWithAdditionalFieldsSupported(BaseDataSource ds, BaseDataSourceItem dsItem) {
		return hasQuerySupport;
	}

	@Override
	public boolean isAggregationSupported(BaseDataSource ds, BaseDataSourceItem dsItem, SummarizationSpec summarization) {
		
		// Both conditions are required: the connector must support queries, and the item must set
		// serverAggregationMode. An item without that property counts as false.
		return hasQuerySupport && dsItem.getProperties().getBoolValue(ProviderKeys.serverAggregationMode, false);
	}

	/**
	 * Runs no query here: it wraps a storage adapter that holds the shared runner in a DbDataset,
	 * and invokes the handler synchronously before returning.
	 */
	@Override
	public TaskHandle getAggregationDataset(IDataLayerContext context, ProviderDataRequest request,
			ArrayList<Field> sortedCalculatedFields, 
			final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		
		Engine2AggregationDatasetStorageAdapter storage = new Engine2AggregationDatasetStorageAdapter(
				queryRunner,
				context,
				request.getDataSource(), 
				request.getDataSourceItem(),
				interpreterConnector);
		
		DbDataset dataset = new DbDataset(storage);
		
		handler.invoke(dataset);
		
		return new TaskHandle();
	}
	
	@Override
	public boolean transformToServerSideProcessing(IDataLayerContext context, Widget newWidget,
			WidgetContext widgetContext, DataLayerErrorBlock errorHandler) {
		
		// Delegates when the transformer exists; otherwise it reports the error to errorHandler
		// and returns false.
		if(serverSideProcessingTransformer != null){
			return serverSideProcessingTransformer.transformToServerSideProcessing(context, newWidget, widgetContext, errorHandler);
		}
		else{
			errorHandler.invoke(new ReportPlusError("Missing server side processing transformer."));
			return false;
		}
	}
}
