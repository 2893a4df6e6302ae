package com.lorvotor.reportplus.datalayer.providers.hubspot;

import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestPerformer;

/**
 * The intermediate class that wraps around the request manager when executing the rest api requests in an attempt
 * to handle rate limitations.
 */
public class HubspotRestApiRequestPerformer extends RestApiRequestPerformer {
	/**
	 * Shared manager, so every performer built with it draws on the same limiter.
	 */
	private HubspotRequestManager requestManager;

    public HubspotRestApiRequestPerformer(HubspotRequestManager requestManager) {
		this.requestManager = requestManager;
	}
	
    /**
     * The token state picks the execution group, as in HubspotRequestManager.
     */
    protected void executeRequest(com.lorvotor.controls.Request request, 
    		RestApiExecution restApiExecution) {
    	requestManager.executeRequest(request, restApiExecution.getBuildUrlContext().getTokenState());
	}

    /**
     * Cancellation uses the request identifier and must resolve to the same group as execution
     * did.
     */
    protected void cancelRequest(com.lorvotor.controls.Request request, 
    		RestApiExecution restApiExecution) {
    	requestManager.cancelRequest(request.identifier, restApiExecution.getBuildUrlContext().getTokenState());
    }
}
