/*
 * Sets up the LinkedIn ad analytics provider on top of SimpleXmlaHierarchyHelper, using a
 * RestApiConfiguration read from the "linkedin-adanalytics" resource plus LinkedIn parameter and
 * converter objects and an entity-to-name map. isFilterSupported accepts only the field names
 * placed in _filterFields. loadData asks a LinkedInStandardizedDataLookupsHelper for lookups on
 * the selected fields; with none, it runs the base load directly. Otherwise it gets a token, loads
 * into a fresh loader, and on success chains copyAndFillLookups with that loader and token. A
 * LoadDataState object holds the values the nested callbacks share.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.LinkedInOAuthProvider;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Connects to the LinkedIn Ad Analytics endpoint.
 */
public class LinkedInAdAnalyticsProvider extends SimpleXmlaHierarchyHelper {
	
	public LinkedInAdAnalyticsProvider() {
		// Both helpers are static because arguments to super cannot call instance methods.
		super(createConfiguration(), "adAnalytics", "Ad Analytics", LinkedInProviderModel.DATE_FIELD, null, createEntityToFK());
		// Runs after super returns; by then the _filterFields initializer has run, so the set
		// exists.
		populateFilterFields();
	}

	private void populateFilterFields() {
		this._filterFields.add(LinkedInProviderModel.DATE_FIELD);
		this._filterFields.add("SHARE");
		this._filterFields.add("CAMPAIGN");
		this._filterFields.add("CAMPAIGN_GROUP");
		this._filterFields.add("ACCOUNT");
		this._filterFields.add("COMPANY");		
	}

	/**
	 * Keys are LinkedInProviderModel entity constants, each mapped to an upper-case name passed to
	 * the base helper.
	 */
	private static HashMap createEntityToFK()
	{
		HashMap entityToFK = new HashMap();
		entityToFK.put(LinkedInProviderModel.ENTITY_CONVERSIONS, "CONVERSION");
		entityToFK.put(LinkedInProviderModel.ENTITY_CREATIVES, "CREATIVE");
		entityToFK.put(LinkedInProviderModel.ENTITY_CAMPAIGNS, "CAMPAIGN");
		entityToFK.put(LinkedInProviderModel.ENTITY_CAMPAIGN_GROUPS, "CAMPAIGN_GROUP");
		
		return entityToFK;
	}

	private static RestApiConfiguration createConfiguration() {
		// Prototype objects go under the single key "configurationExtensionsPrototypes"; each
		// other key maps a parameter name to its handler object.
		HashMap protos = new HashMap();
		protos.put("pivotValues-reader", new LinkedInPivotValuesReader());
		protos.put("date-parser", new LinkedInDateParser());
		protos.put("company-size", new LinkedInCompanySizeValueConverter());
		
		HashMap customParams = new HashMap();
		customParams.put("configurationExtensionsPrototypes", protos);
		customParams.put("time-granularity", new LinkedInGranularityParameter());
		customParams.put("date-range", new LinkedInDateRangeParameter());
		customParams.put("pivot_s_parameter", new LinkedInPivotSParameter());
		customParams.put("shares-filter", new LinkedInFilterParameter());
		customParams.put("campaigns-filter", new LinkedInFilterParameter());
		customParams.put("campaign-groups-filter", new LinkedInFilterParameter());
		customParams.put("accounts-filter", new LinkedInFilterParameter());
		// Each of the five filter keys gets its own LinkedInFilterParameter instance.
		customParams.put("companies-filter", new LinkedInFilterParameter());
		
		HashMap json = RestApiConfiguration.readJson(LinkedInAdAnalyticsProvider.class, "linkedin-adanalytics");
		
		// The JSON is loaded relative to this class, and the OAuth provider is created with a null
		// argument.
		return new RestApiConfiguration(json, customParams, new LinkedInOAuthProvider(null));
	}
	
	/**
	 * Filled once by populateFilterFields with DATE_FIELD and five upper-case names.
	 */
	private HashSet _filterFields = new HashSet();
	
	/**
	 * Only the field name decides, and the other arguments are ignored: "CAMPAIGN" gives true,
	 * while "CREATIVE" gives false.
	 */
	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
		return this._filterFields.contains(field.getFieldName());
	}

	/**
	 * Variables captured by anonymous classes must be effectively final, so the final state object
	 * carries the mutable values between the callbacks.
	 */
	class LoadDataState {
		public LinkedInStandardizedDataLookupsHelper linkedInStandardizedDataLookupsHelper;
		public ArrayList lookups;
		public IDataLoader newLoader;
		public TaskHandle th;
		public IDataLayerContext context;
		public com.lorvotor.reportplus.datalayer.ProviderDataRequest request;
		public DataLayerErrorBlock errorHandler;
		public Object token;
	}
	
	/**
	 * Loads the data using the configuration that was set up in the constructor.
	 */
	@Override
	public TaskHandle loadData(final IDataLayerContext context, ProviderDataRequest request, final IDataLoader loader, DataLayerSuccessBlock handler, 
		DataLayerErrorBlock errorHandler)
	{
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.errorHandler = errorHandler;
		
		ArrayList<Field> selectedFields = state.request.getSelectedFields();
		// With no explicit selection, every connector field is considered when building lookups.
		if (selectedFields == null ) {
			selectedFields = getConnector().getAllFields();
		}
		// In the lookup path, the caller's success handler goes only to this helper, not to the
		// base load.
		state.linkedInStandardizedDataLookupsHelper = new LinkedInStandardizedDataLookupsHelper(state.context, loader, state.request.getDataSource().getId(),
			handler, state.errorHandler);
		state.lookups = state.linkedInStandardizedDataLookupsHelper.createLookupMap(selectedFields);
		// No lookups needed: the base load runs with the caller's own loader and handler, wrapped
		// in a new TaskHandle.
		if (state.lookups.size() == 0) {
			TaskHandle th = new TaskHandle();
		    th.addInternalTask(baseLoadData(state.context, state.request, loader, handler, state.errorHandler));
		    return th;
		} else{
		    // Lookups needed: the load waits for a token and the data-source call proceeds inside
		    // the callback.
		    return WebBasedProvidersUtility.getTokenState(state.context, state.request.getRequestContext(), state.request.getDataSource(),
												state.request.getDataSource().getProvider(), new DataLayerTaskObjectBlock() {
		
												public TaskHandle invoke(Object token) {
													state.token = token;
													// A separate loader is made here instead of reusing
													// the caller's loader, and it is the one later
													// passed to copyAndFillLookups.
													state.newLoader = state.context.getDataset().getNewDataLoader(false, false, state.request.getRequestContext().getUserContext());
													state.th = new TaskHandle();
													state.th.addInternalTask(baseLoadData(state.context, state.request, state.newLoader, new DataLayerSuccessBlock()
												            {

												                public void invoke()
												                {
												                    // Added to the same state.th, so the handle returned
												                    // to the caller also covers the lookup fill.
												                    state.th.addInternalTask(state.linkedInStandardizedDataLookupsHelper.copyAndFillLookups(state.newLoader, state.lookups, (TokenState)state.token));
												                }
												            }, state.errorHandler));
													return state.th;
												}
											
											}, state.errorHandler);			
		}
	}
	
	
	/**
	 * Inside the anonymous classes, super would refer to their own superclass, so this wrapper
	 * exposes this class's super.loadData to them.
	 */
	private TaskHandle baseLoadData(final IDataLayerContext context, ProviderDataRequest request, final IDataLoader loader, DataLayerSuccessBlock handler, 
			DataLayerErrorBlock errorHandler)
		{
			return super.loadData(context, request, loader, handler, errorHandler);
		}
	
	
}
