package com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit;

import com.lorvotor.controls.BoolForObjectBlock;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.ExecutionBlock;

/**
 * Unit of work for TaskDispatcher. The dispatcher installs both notify handlers before execute.
 * Subclasses call notifyTaskSuccess or notifyTaskError when they finish.
 */
public abstract class Task
{
	/**
	 * An identifier used to track specific task instances.
	 */
	private String _identifier;

	/**
	* Flag indicating if this task has been canceled.
	 */
	private boolean _isCanceled;
	/**
	 * Flag indicating the number of times this task has been retried.
	 */
	private int _retryCount;

	/**
	 * Handler launched by the Task in order to notify the dispatcher about an error. Returns true when the error is final and should be passed on; false when a retry was initiated or the task was no longer running.
	 */
	private BoolForObjectBlock _notifyTaskErrorHandler;
	/**
	 * Handler launched by the Task in order to notify the dispatcher that the task finished successfully.
	 */
	private ExecutionBlock _notifyTaskSuccessHandler;

	/**
	 * Initializes a new instance of the Task class.
	 */
	public Task()
	{
		// The count covers retries only, so the first run happens at 0.
		setRetryCount( 0 );
	}


	public String setIdentifier( String value )
	{
		_identifier = value;
		return value;
	}

	public String getIdentifier()
	{
		return _identifier;
	}

	private int setRetryCount( int value )
	{
		_retryCount = value;
		return value;
	}

	public int getRetryCount()
	{
		return _retryCount;
	}

	protected boolean setIsCanceled( boolean value )
	{
		_isCanceled = value;
		return value;
	}

	public boolean getIsCanceled()
	{
		return _isCanceled;
	}

	public ExecutionBlock setNotifyTaskSuccessHandler( ExecutionBlock value )
	{
		_notifyTaskSuccessHandler = value;
		return value;
	}

	public ExecutionBlock getNotifyTaskSuccessHandler()
	{
		return _notifyTaskSuccessHandler;
	}

	public BoolForObjectBlock setNotifyTaskErrorHandler( BoolForObjectBlock value )
	{
		_notifyTaskErrorHandler = value;
		return value;
	}

	public BoolForObjectBlock getNotifyTaskErrorHandler()
	{
		return _notifyTaskErrorHandler;
	}

	/**
	 * Executes this task.
	 */
	public abstract void execute();

	/**
	 * Cancels the task. Sets the canceled flag, which the retry strategy examines so that a canceled task is not retried, and then performs the actual cancellation.
	 */
	public void cancel()
	{
		// The flag is set before doCancel, so a backoff timer that fires during the cancellation
		// already sees it and skips the retry.
		setIsCanceled( true );
		doCancel();
	}

	/**
	 * Cancels the current task.
	 */
	protected abstract void doCancel();

	/**
	 * Returns information about this task that can later be used in logs. Must return only a String (or null) because the returned value is used in String format operations.
	 * @return Returns text containing information about the task.
	 */
	public abstract String getLogInfo();

	/**
	 * Pushes the received error into the task.
	 * @param error The error to be pushed into the Task.
	 */
	public abstract void pushError( CloudError error );

	/**
	 * Retries this task.
	 */
	public void retry()
	{
		// The count is incremented before doRetry, so a failure of this attempt is judged against
		// the updated count.
		setRetryCount( getRetryCount() + 1 );
		doRetry();
	}

	/**
	 * Retries the current task.
	 */
	protected abstract void doRetry();

	/**
	 * Notifies any subscribers that the task has finished with success.
	 */
	protected void notifyTaskSuccess()
	{
		if( getNotifyTaskSuccessHandler() != null )
		{
			getNotifyTaskSuccessHandler().invoke();
		}
	}

	/**
	 * Notifies any subscribers that the task has finished with an error.
	 * @param error The error supporting this notification.
	 */
	protected boolean notifyTaskError( CloudError error )
	{
		// Without an error handler, every error is treated as final and passed on to the caller.
		boolean retValue = true;
		if( getNotifyTaskErrorHandler() != null )
		{
			retValue = getNotifyTaskErrorHandler().invoke( error );
		}
		return retValue;
	}
}
