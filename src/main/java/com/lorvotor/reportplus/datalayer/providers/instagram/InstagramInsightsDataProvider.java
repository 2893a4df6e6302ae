/*
 * Serves the Instagram "insights" sub-provider, whose REST configuration merges the insights and
 * common JSON definitions and registers custom handlers for the time range and time-based paging.
 * Only end_time can be filtered, and a load is refused when more than one measure is selected.
 * Verifying a connection gets the Instagram token state, runs an account-info request itself and
 * returns a handle that cancels it.
 */
package com.lorvotor.reportplus.datalayer.providers.instagram;

import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.CloudProviderTypeUtility;
import com.lorvotor.controls.FacebookGetAccountInfo;
import com.lorvotor.controls.InstagramOAuthProvider;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestErrorBlock;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;
import com.lorvotor.reportplus.datalayer.providers.restapi.SimpleXmlaHierarchyHelper;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the logic for "insights" reports.

 */
public class InstagramInsightsDataProvider extends SimpleXmlaHierarchyHelper {

	/**
	 * Creates the configuration for the insights columns only.
	 */
	private static RestApiConfiguration createConfiguration() {
		HashMap customParams = new HashMap();
		// Time range and next-page handling are supplied as custom parameter objects keyed by
		// name; the account sub-provider has none.
		customParams.put("instagram_range", new InstagramTimeRangeParameter());
		customParams.put("instagram-next-page-url", new InstagramTimeBasedPagination());
		HashMap json = RestApiConfiguration.readJson(InstagramInsightsDataProvider.class, "instagram-insights");	
		JsonUtility.merge(json, RestApiConfiguration.readJson(InstagramInsightsDataProvider.class, "instagram-commons"));
		RestApiConfiguration config = new RestApiConfiguration(json, customParams, new InstagramOAuthProvider(null));
		return config;
	}
	
	public InstagramInsightsDataProvider() {
		// Passes "end_time" as the date field, the same name the top-level provider uses for
		// tabular conversion and date fixing.
		super(createConfiguration(), "insights", "Insights", "end_time", null, new HashMap());
	}

	public boolean isFilterSupported(BaseDataSource ds, BaseDataSourceItem dsItem, Field field, Filter filter) {
		// Every other field is rejected as a filter, whatever the filter itself holds.
		return field.getFieldName().equals("end_time");
	}

	public TaskHandle loadData(IDataLayerContext dataLayerContext, ProviderDataRequest request, IDataLoader dataLoader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		if (this.validateRequest(request, errorHandler)) {
			return super.loadData(dataLayerContext, request, dataLoader, handler, errorHandler);
		}
		
		// When validation fails, the error has already gone to errorHandler, and an empty
		// TaskHandle is returned instead of a load.
		return new TaskHandle();
		
	}
	
	/**
	 * Fields missing from the configuration or not marked as measures are skipped, so an empty
	 * selection or one with a single measure passes.
	 */
	private boolean validateRequest(ProviderDataRequest request, DataLayerErrorBlock errorHandler) {
		String measureFound = null;
		Iterator i = request.getSelectedFields().iterator();
		while (i.hasNext()) {
			Field f = (Field) i.next();
			RestApiProviderField providerField = this.getConfiguration().field(f.getFieldName());
			if (providerField != null && providerField.getIsMeasure()) {
				// Example: selecting measures labelled A then B reports "Querying together 'A' and
				// 'B' ..." and stops; the first name is the field label, the second the configured
				// provider label.
				if (measureFound != null) {
					errorHandler.invoke(new ReportPlusError("Querying together '" + measureFound + "' and '" + providerField.getProviderLabel() + "' is currently not supported."));
					return false;
					
				}
				measureFound = f.getFieldLabel();
			}
		}
		
		return true;
	}
	
	/**
	 * Unlike the top-level provider's version, it also keeps the running account-info request so
	 * the cancel block can reach it.
	 */
	private class VerifyConnectionClosure {
    	RequestSuccessBlock accountSuccess;
    	RequestErrorBlock error;
    	
    	DataLayerErrorBlock errorHandler;
    	DataLayerSuccessBlock	handler;
    	ProviderVerifyConnectionRequest request;
    	FacebookGetAccountInfo req;
	}

	public TaskHandle verifyConnection(IDataLayerContext dataLayerContext, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		VerifyConnectionClosure closure = new VerifyConnectionClosure();
    	closure.request = request;
    	closure.handler = handler;
    	closure.errorHandler = errorHandler;
    	closure.accountSuccess = new RequestSuccessBlock() {
    		public void invoke(RequestBase request, Object info) {
    			closure.handler.invoke();
    		}
    	};
    	
    	closure.error = new RequestErrorBlock() {
    		public void invoke(RequestBase request, CloudError error) {
    			closure.errorHandler.invoke(WebBasedProvidersUtility.createReportPlusError(error, closure.request.getDataSource().getId()));
    		}
    	};
    	
        // Here the success block runs the request directly and returns a TaskHandle whose cancel
        // calls cancel on that request. Success invokes the handler, and failure reports a
        // data-layer error with the data source id.
        return WebBasedProvidersUtility.getTokenState(dataLayerContext, closure.request.getContext(), closure.request.getDataSource(), CloudProviderTypeUtility.convertTypeToString(CloudProviderType.INSTAGRAM), new DataLayerTaskObjectBlock() {
        	public TaskHandle invoke(Object tokenState) {
        		closure.req = new FacebookGetAccountInfo((TokenState) tokenState, closure.accountSuccess, closure.error);
        		closure.req.execute();
        		return new TaskHandle(new DataLayerAsyncBlock() {
        			public void invoke() {
        				closure.req.cancel();
        			}
        		});
        	}
        }, closure.errorHandler);
    }
	
}
