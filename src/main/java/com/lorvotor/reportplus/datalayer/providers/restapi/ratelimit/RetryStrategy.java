package com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit;

import com.lorvotor.controls.BoolForObjectBlock;
import com.lorvotor.controls.CloudError;

/**
 * The base strategy retries immediately on the calling thread. Subclasses may delay by overriding
 * retry.
 */
public class RetryStrategy
{

	/**
	 * An evaluator used by the retry strategy to decide if an error is retryable or not.
	 */
	private BoolForObjectBlock _isRetryableErrorHandler;
	/**
	 * The maximum number of retries allowed for a task.
	 */
	private int _maxRetryCount;

	/**
	 * Initializes a new instance of the RetryStrategy class.
	 * @param maxRetryCount The maximum number of retries allowed for a task.
	 * @param isRetryableErrorHandler An evaluator used by the retry strategy to decide if an error is retryable or not.
	 */
	public RetryStrategy( int maxRetryCount, BoolForObjectBlock isRetryableErrorHandler )
	{
		_maxRetryCount = maxRetryCount;
		_isRetryableErrorHandler = isRetryableErrorHandler;
	}
	
	/**
	 * Evaluates if the error can be retried. 
	 * @param error The error to be evaluated.
	 * @return True in case the error can be retried; false otherwise.
	 */
	private boolean isRetryableError( CloudError error )
	{
		boolean retValue = false;
		// A handler is required here, because it is invoked without a null check.
		retValue = _isRetryableErrorHandler.invoke ( error );
		return retValue;
	}
	
	/**
	 * Examines the task and error and decides if the task can be retried.
	 * @param t The task to be examined.
	 * @param error The error to be examined in relation to the received task.
	 * @return True if the task can be retried; false otherwise.
	 */
	public boolean canRetry( Task t, CloudError error )
	{
		boolean retValue = false;
		// With maxRetryCount 3, retries happen at counts 0, 1 and 2, so a task runs at most 4
		// times. With 0 the handler is never consulted.
		if( t.getRetryCount() < _maxRetryCount )
		{
			retValue = isRetryableError( error );
		}
		return retValue;
	}
	
	/**
	 * Retries a task. 
	 * @param t The task to be retried.
	 */
	public void retry( Task t )
	{
		// Task.retry increments the count before the task runs again.
		t.retry();
	}
}
