/*
 * Runs Hubspot requests through a limiter built with a concurrency limit of five and an
 * exponential backoff strategy of up to eight retries. Each request is filed under an execution
 * group taken from the token's hub_id, so requests for one hub share a group, and tokens without
 * that id all fall into "default". Cancellation must pass the same token state as execution so
 * that it resolves to the same group.
 */
package com.lorvotor.reportplus.datalayer.providers.hubspot;

import com.lorvotor.controls.BoolForObjectBlock;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit.ConcurrentRequestsLimiterManager;
import com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit.ExponentialBackoffRetryStrategy;
import com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit.RetryStrategy;

import java.util.HashMap;

/**
 * A custom request execution manager for handling requests to Hubspot
 */
public class HubspotRequestManager {

	private static int maxConcurrentRequests = 5;
	private static int maxRetryCount = 8;

	private ConcurrentRequestsLimiterManager requestManager;
	private static RetryStrategy buildRetryStrategy() {
            // The predicate decides which failures are retried: only 429 responses whose JSON body
            // names the TEN_SECONDLY_ROLLING policy. A 429 naming another policy, a body without
            // policyName, or any other error code is not retried.
            return new ExponentialBackoffRetryStrategy(maxRetryCount, new BoolForObjectBlock() {
			public boolean invoke(Object arg) {
				CloudError cloudError = (CloudError) arg;
				if (cloudError.getErrorCode() == 429) {
					try {
						HashMap jsonObj = NativeJSONUtility.deserialize(cloudError.getErrorMessage());
						if (jsonObj != null && jsonObj.containsKey("policyName")) {
							String policyName = (String) jsonObj.get("policyName");
							// Only the 'TEN_SECONDLY_ROLLING' rate limit policy is retried.
							if (policyName.equals("TEN_SECONDLY_ROLLING")) { 
								return true;
							}
						}
					} catch (RuntimeException e) {
						logger.info("Unable to parse error message from Hubspot: {}", e);
					}
				}
				return false;
			}
		});
	}
	private static ILogger logger = LoggerFactory.getInstance().getLogger("HubspotProvider");

	private static String DEFAULT_GROUP_ID = "default";

    /**
     * Each manager owns its own limiter, so groups are only shared among requests sent through the
     * same instance.
     */
    public HubspotRequestManager() {
		requestManager = new ConcurrentRequestsLimiterManager(maxConcurrentRequests, buildRetryStrategy());
	}

    public String executeRequest(com.lorvotor.controls.Request request, TokenState tokenState) {
		return requestManager.executeRequest(request, getExecutionGroupFromToken(tokenState));
	}
	
	public void cancelRequest(String requestId, TokenState tokenState) {
		requestManager.cancelRequest(requestId, getExecutionGroupFromToken(tokenState));
	}
	
	private static String getExecutionGroupFromToken(TokenState tokenState) {
		String ret = DEFAULT_GROUP_ID;
		if (tokenState.getUserInfo() != null && tokenState.getUserInfo().containsKey("hub_id")) {
			ret =  tokenState.getUserInfo().resolveStringForKey("hub_id");
		}
		
		return ret;
	}
}
