/*
 * Sends GA4 REST requests through a concurrency limiter and retries throttled ones with
 * exponential backoff. The constructor builds the retry strategy around isRetryableError and gives
 * it to the limiter. executeRequest and cancelRequest both look up the property id in the same
 * way, so a cancel is passed the same property id as the request it targets.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.controls.BoolForObjectBlock;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.Request;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestPerformer;
import com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit.ConcurrentRequestsLimiterManager;
import com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit.ExponentialBackoffRetryStrategy;

public class GoogleAnalytics4RequestPerformer extends RestApiRequestPerformer
{
	/**
	 * Passed to the limiter as the number of requests allowed to run at once.
	 */
	private static int maxConcurrentRequests = 10;
	/**
	 * Passed to the backoff strategy as the number of retries it may make.
	 */
	private static int maxRetryCount = 4;
	private ConcurrentRequestsLimiterManager _requestManager;

	public GoogleAnalytics4RequestPerformer()
	{
		ExponentialBackoffRetryStrategy retryStrategy = new ExponentialBackoffRetryStrategy(maxRetryCount, new BoolForObjectBlock() {
			public boolean invoke(Object error)
			{
				return isRetryableError(error);
			}
		});
		
		_requestManager = new ConcurrentRequestsLimiterManager(maxConcurrentRequests, retryStrategy);
	}

	protected void executeRequest(Request r, RestApiExecution raex)
	{
		String propertyId = this.getPropertyId(raex);
		_requestManager.executeRequest(r, propertyId);
	}
	/**
	 * Uses the property id stored on the data source item first. Only when that is null does it
	 * read propertyIdProperty from the data source's properties, and it may still return null.
	 */
	private static String getPropertyId(RestApiExecution raex)
	{
		String propertyId = GoogleAnalytics4ProviderModel.getPropertyId(raex.getBuildUrlContext().getDataSourceItem());
		if (propertyId == null)
		{
			propertyId = (String)raex.getBuildUrlContext().getDataSource().getProperties().getObjectValue(GoogleAnalytics4ProviderModel.propertyIdProperty);
		}
		return propertyId;
	}
	protected void cancelRequest(Request r, RestApiExecution raex)
	{
		String propertyId = this.getPropertyId(raex);
		_requestManager.cancelRequest(r.identifier, propertyId);
	}
	
	/**
	 * Only error code 429 (too many requests) is retried, and every other code fails at once. The
	 * argument is cast to CloudError.
	 */
	private static boolean isRetryableError(Object obj)
	{
		CloudError error = (CloudError)obj;
		if (error.getErrorCode() == 429) return true;
		return false;
	}
}
