package com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit;

import com.lorvotor.controls.BoolForObjectBlock;
import com.lorvotor.controls.CPTimer;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.RandomNumberGenerator;

/**
 * Delays each retry by 2^retryCount seconds plus a random fraction in thousandths of a second,
 * capped at maxWaitSeconds.
 */
public class ExponentialBackoffRetryStrategy extends RetryStrategy
{
	/**
	 * The default max wait time in seconds between retries.
	 */
	private static int DEFAULT_MAX_WAIT_SECONDS = 17;	
	/**
	 * The maximum wait time between following retries for a specific task.
	 */
	private int maxWaitSeconds;

	/**
	 * Initializes a new instance of the ExponentialBackoffRetryStrategy class.
	 * @param maxRetryCount The maximum number of retries to be performed for a task.
	 * @param maxWaitSeconds The maximum wait time between following retries for a specific task.
	 * @param isRetryableErrorHandler The error evaluator used to decide is an error can be retried or not.
	 */
	public ExponentialBackoffRetryStrategy( int maxRetryCount, int maxWaitSeconds, BoolForObjectBlock isRetryableErrorHandler )
	{
		super( maxRetryCount, isRetryableErrorHandler );

		this.maxWaitSeconds = maxWaitSeconds;
	}
	
	/**
	 * Initializes a new instance of the ExponentialBackoffRetryStrategy class.
	 * @param maxRetryCount The maximum number of retries to be performed for a task.
	 * @param isRetryableErrorHandler The error evaluator used to decide is an error can be retried or not.
	 */
	public ExponentialBackoffRetryStrategy( int maxRetryCount, BoolForObjectBlock isRetryableErrorHandler ) 
	{
		this( maxRetryCount, DEFAULT_MAX_WAIT_SECONDS, isRetryableErrorHandler );
	}
			
	/**
	 * Holder that lets the anonymous timer block reach the task through a final reference.
	 */
	class RetryCapture
	{
		public Task t;
	}
	
	/**
	 * Retries a task. Retries will be performed using exponential backoff. 
	 * @param t The task to be retried.
	 */
	public void retry( Task t )
	{
		final RetryCapture captured = new RetryCapture();
		captured.t = t;
		double wait = exponentialWait( captured.t.getRetryCount() );			
		// With the default cap of 17, retry counts 0 to 4 wait about 1, 2, 4, 8 and 16 seconds.
		// Count 5 would wait 32 or more and is clamped to exactly 17, which drops the jitter.
		if( wait > maxWaitSeconds )
		{
			wait = maxWaitSeconds;
		}
		
		CPTimer timer = new CPTimer( null );
		timer.startAndFireOnce( wait, new ExecutionBlock() {
			public void invoke() {
				// A task canceled during the wait is not retried, and its retry count is not
				// incremented.
				if( ! captured.t.getIsCanceled() )
				{
					baseRetry( captured.t );
				}
			}
		});		
	}
	
	private void baseRetry( Task t )
	{
		super.retry( t );
	}		
	
	/**
	 * Generates a random wait value in seconds, with to up to three digits for fractional part.
	 * @param n The current retry count.
	 * @return Returns a random wait value in seconds, with to up to three digits for fractional part.
	 */
	private double exponentialWait( int n )
	{
		RandomNumberGenerator randomGen = new RandomNumberGenerator();
		int randomMilliseconds = randomGen.next( 0, 999 );
		double exponentialSeconds = Math.pow( 2.0, n );
		return exponentialSeconds + ( randomMilliseconds / 1000.0 );
	}
}
