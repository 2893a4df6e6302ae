package com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit;

import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.Request;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Routes each request to one TaskDispatcher per groupId. The concurrency limit applies per group,
 * so with 3 groups and a limit of 4 up to 12 requests can run at once. All groups share one retry
 * strategy instance and one timeout.
 */
public class ConcurrentRequestsLimiterManager
{

	/**
	 * Stores all executing request dispatchers mapped by a groupId. The purpose of the groupId is to allow for different request rate limiters for specific APIs. This is useful if different APIs require different limits in terms of concurrency or retry strategy.
	 */
	private HashMap _dispatcherByGroupId; //String GroupId, TaskDispatcher TaskDispatcher
	/**
	 * Default value for the execution timeout.
	 */
	private static int defaultExecutionTimeoutInSeconds = 300;
	/**
	 * The execution timeout for a request. A request that runs for more than this time window will be aborted.
	 */
	private int _executionTimeoutInSeconds;
	/**
	 * The maximum number of requests that will run in parallel for this ConcurrentRequestsLimiterManager.
	 */
	private int _maxConcurrentRequests;
	/**
	 * The retry strategy used to govern retries for requests managed with this ConcurrentRequestsLimiterManager.
	 */
	private RetryStrategy _retryStrategy;
	/**
	 * Lock object used to synchronize access to the _dispatcherByGroupId dictionary
	 */
	private Object _lock = new Object();
	
	
	/**
	 * Initializes a new instance of the ConcurrentRequestsLimiterManager class.
	 * @param maxConcurrentRequests The maximum number of concurrent requests allowed.
	 * @param retryStrategy The retry strategy used to dispatch retries for failed requests.
	 * @param executionTimeoutInSeconds The execution timeout for a request. A request that runs for more than this time window will be aborted. 
	 */
	public ConcurrentRequestsLimiterManager( final int maxConcurrentRequests, RetryStrategy retryStrategy, int executionTimeoutInSeconds )
	{
		_dispatcherByGroupId = new HashMap();			
		
		_maxConcurrentRequests = maxConcurrentRequests;
		_retryStrategy = retryStrategy;
		_executionTimeoutInSeconds = executionTimeoutInSeconds;
		
	}
			
	/**
	 * Initializes a new instance of the ConcurrentRequestsLimiterManager class.
	 * @param maxConcurrentRequests The maximum number of concurrent requests allowed.
	 * @param retryStrategy The retry strategy used to dispatch retries for failed requests.	 
	 */	
	public ConcurrentRequestsLimiterManager( int maxConcurrentRequests, RetryStrategy retryStrategy ) 
	{
		this( maxConcurrentRequests, retryStrategy, defaultExecutionTimeoutInSeconds );
	}
	
	/**
	 * Returns the TaskDispatcher associated with the groupId that is received as parameter. If no dispatcher exists for the received groupId, a new one is created and returned.
	 * @param groupId The id of the group this dispatcher is managing.
	 * @return The TaskDispatcher associated with the groupId that is received as parameter.
	 */
	private TaskDispatcher ensureDispatcher( String groupId )
	{
		TaskDispatcher dispatcher = null;
		// The lookup and the insert happen under one lock, so two callers that bring the same new
		// groupId get the same dispatcher instead of each creating its own.
		synchronized( _lock )
		{
			dispatcher = (TaskDispatcher) _dispatcherByGroupId.get( groupId );
			if( dispatcher == null )
			{
				// Every group is created with the same limit, strategy and timeout. The groupId
				// only separates the queues.
				dispatcher = new TaskDispatcher( _maxConcurrentRequests, _retryStrategy, _executionTimeoutInSeconds );
				_dispatcherByGroupId.put( groupId, dispatcher );
			}
		}	
		return dispatcher;
	}
	
	/**
	 * Executes a Request asynchronously. If there is no available capacity to execute it, it will be queued for execution.
	 * @param request The request to be executed.
	 * @param groupId The name of the group of APIs that this request belongs to.
	 * @return The key of the new request. The request can be canceled using this key.
	 */
	public String executeRequest( Request request, String groupId )
	{
		String requestKey;
		RequestTask task = new RequestTask( request );
		TaskDispatcher dispatcher = ensureDispatcher( groupId );
		// When a slot is free, dispatching may start the request on this thread before the key is
		// returned.
		dispatcher.dispatchTask( task );								
		// The key is read after dispatch because the dispatcher assigns an identifier when the
		// request has none.
		requestKey = task.getIdentifier();						
		return requestKey;
	}
	
	/**
	 * Cancels a request.
	 * @param requestKey The key of the request.
	 * @param groupId The name of the group of APIs that this request belongs to.
	 */
	public void cancelRequest( String requestKey, String groupId )
	{		
		// An unknown groupId creates an empty dispatcher for that group, and the cancel then finds
		// nothing to cancel.
		TaskDispatcher dispatcher = ensureDispatcher( groupId );
		dispatcher.cancelTask( requestKey );
	}
	
	/**
	 * Enables testing to assert proper initialization and cleanup of executing and scheduled tasks. The returned HashMap maps each groupId to the internal snapshot of its TaskDispatcher.
	 * @return Returns the internal state of a ConcurrentRequestsLimiterManager.
	 */
	public HashMap getInternaSnapshot()
	{
		HashMap snapshot;
		// Keys and values are read under the same lock, so the snapshot sees one consistent set of
		// groups. Each dispatcher's snapshot also takes that dispatcher's own lock.
		synchronized( _lock )
		{
			snapshot = new HashMap();
			java.util.ArrayList keys = NativeDictionaryUtility.getKeys( _dispatcherByGroupId );
			for( int i = 0; i < keys.size(); i++ )
			{
				String key = (String) keys.get( i );
				TaskDispatcher dispatcher = (TaskDispatcher) _dispatcherByGroupId.get( key );
				snapshot.put( key, dispatcher.getInternalSnapshot() );								
			}													
		}
		return snapshot;
	}
}
