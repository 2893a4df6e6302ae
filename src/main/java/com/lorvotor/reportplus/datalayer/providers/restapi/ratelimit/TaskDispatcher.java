package com.lorvotor.reportplus.datalayer.providers.restapi.ratelimit;

import com.lorvotor.controls.BoolForObjectBlock;
import com.lorvotor.controls.CPTimer;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDictionaryUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeThreadUtility;

import java.util.HashMap;

/**
 * Runs at most maxConcurrentTasks tasks at once; the rest wait in a FIFO queue. A slot is freed
 * only by cleanupTask, which runs on success, final error, cancel or timeout and then starts
 * queued tasks.
 */
public class TaskDispatcher
{
	/**
	 * Logger used for debugging purpose in relation with this class.
	 */
	private static ILogger _logger = LoggerFactory.getInstance().getLogger( "RestApi.RateLimit.TaskDispatcher" );
	/**
	 * A queue used to store requests that cannot be executed immediately.
	 */
	private TaskQueue _tasksQueue;
	/**
	 * The maximum number of requests that should execute simultaneously.
	 */
	private int _maxConcurrentTasks;
	/**
	 * The retry strategy used to govern retries.
	 */
	private RetryStrategy _retryStrategy;
	/**
	 * The execution timeout for a request. A request that runs for more than this time window will be aborted.
	 */
	private int _executionTimeoutInSeconds;
	/**
	 * A dictionary that keeps track of timers per running task.
	 */
	private HashMap _runningTasksTimeoutTimers; //String Id, CPTimer TimeoutTimer
	/**
	 * Keeps track of currently running tasks.
	 */
	private HashMap _runningTasks;	//String Id, Task
	/**
	 * Lock object used to synchronize access to the _runningTasks dictionary and _tasksQueue queue
	 */
	private Object _lock = new Object();
	
	/**
	 * Initializes a new instance of the TaskDispatcher class.
	 * @param maxConcurrentTasks The maximum number of concurrent tasks allowed.
	 * @param retryStrategy The retry strategy used to dispatch retries for failed tasks.
	 * @param executionTimeoutInSeconds The execution timeout for a task. A task that runs for more than this time window will be aborted.
	 */
	public TaskDispatcher( int maxConcurrentTasks, RetryStrategy retryStrategy, int executionTimeoutInSeconds )
	{
		_maxConcurrentTasks = maxConcurrentTasks;
		_retryStrategy = retryStrategy;
		_executionTimeoutInSeconds = executionTimeoutInSeconds;
		_tasksQueue = new TaskQueue();
		_runningTasks = new HashMap();
		_runningTasksTimeoutTimers = new HashMap();		
	}
	
	/**
	 * Enables testing to assert proper initialization and cleanup of executing and scheduled tasks. The returned HashMap always contains the following keys:
	 *  - TasksQueue - a number indicating how many tasks are in the queue
	 *  - RunningTasks - a number indicating how many tasks are currently running
	 *  - RunningTasksTimeoutTimers - a number indicating how many timeout timers are registered for running tasks
	 *  - MaxConcurrentTasks - a number indicating the maximum number of concurrent tasks allowed for the related dispatcher
	 * @return Returns the internal state of a TaskDispatcher.
	 */
	public HashMap getInternalSnapshot()
	{		
		HashMap snapshot;
		
		synchronized( _lock )
		{
			snapshot = new HashMap();
			snapshot.put( "TasksQueue", _tasksQueue.getCount() );		
			snapshot.put( "RunningTasks", _runningTasks.size() );		
			snapshot.put( "RunningTasksTimeoutTimers", _runningTasksTimeoutTimers.size() );
			snapshot.put( "MaxConcurrentTasks", _maxConcurrentTasks );		
		}
		return snapshot;
	}
	
	
	class DispatchCapture
	{
		public String taskIdentifier;
	}
	
	/**
	 * Dispatches a task to be executed. If there is no available capacity to execute it, it will be queued for execution. 
	 * @param task The task to be executed.
	 */
	public void dispatchTask( Task task )
	{
		final DispatchCapture captured = new DispatchCapture();
		// An existing identifier is kept. Identifiers key both the running and timer maps, so two
		// tasks with the same identifier overwrite each other's entries.
		if( task.getIdentifier() == null )
		{
			String key = NativeStringUtility.generateUID();		
			task.setIdentifier( key );
		}
		// The handlers capture the identifier rather than the task. They look the task up in the
		// running map when they fire.
		captured.taskIdentifier = task.getIdentifier();
		
		task.setNotifyTaskSuccessHandler( new ExecutionBlock() {
			public void invoke() {
				notifyTaskSuccess( captured.taskIdentifier );
			}
		});
	
		task.setNotifyTaskErrorHandler( new BoolForObjectBlock() {
			public boolean invoke( Object e ) {
				return notifyTaskError( captured.taskIdentifier, (CloudError) e );
			}
		});
				
		// Only the enqueue is locked. runLoop decides whether to start the task, which may happen
		// on this thread before dispatchTask returns.
		synchronized( _lock )
		{			
			_tasksQueue.enqueue( task );
		}
		runLoop();
	}
	
	/**
	 * Cancels a task. Canceling a task means that the returned result should be ignored, but the error handling should not be called. In other words, we should fail silently.
	 * @param key The identifier of the task.
	 */
	public void cancelTask( String key )
	{
		// Removing the task from the running map first means a later completion callback finds
		// nothing to clean up.
		Task task = cleanupTask( key );
		if( task != null )
		{
			task.cancel();
		}
	}
			
	/**
	 * Notifies this TaskDispatcher instance that the task completed its execution.
	 * @param taskKey The key of the Task.
	 */
	private void notifyTaskSuccess( String taskKey )
	{		
		cleanupTask( taskKey );
	}
	
	/**
	 * Notifies this TaskDispatcher instance that the task completed its execution with an error.
	 * @param taskKey The key of the task.
	 * @param error The error that occurred during its execution.
	 * @return True in case no retries were initiated and this is the final notification; false otherwise.
	 */
	private boolean notifyTaskError( String taskKey, CloudError error )
	{
		boolean notify = false;
		Task task = null;	
		
		synchronized( _lock )
		{
			// The task is read under the lock, but the strategy is called outside it, so a retry
			// never runs while the lock is held.
			task = (Task) _runningTasks.get( taskKey );
		}
		// A task no longer running was canceled or timed out, so its error is not passed on.
		if( task == null )
		{
			return false;
		}
				
		if( _retryStrategy.canRetry( task, error ) )
		{			
			// On a retry the task keeps its slot and its timeout timer, which is not restarted.
			// Backoff waits therefore count toward the same execution timeout.
			_retryStrategy.retry( task );
			notify = false;
		}
		else
		{
			cleanupTask( taskKey );
			notify = true;
		}
		return notify;
	}

	/**
	 * Dequeues and executes all tasks that can run. 
	 */
	private void runLoop()
	{
		while( executeNextTask() );
	}
	
	/**
	 * Executes the next task from the queue if there is any and we have not exceeded the max concurrent task count.
	 * @return True, if a task was started; false if no task was started or we've exceeded the max concurrent task count.
	 */
	private boolean executeNextTask()
	{
		Task task = null;
		
		synchronized( _lock )
		{
			// The slot check and the dequeue share one lock, so concurrent callers cannot start
			// more than maxConcurrentTasks.
			if( _runningTasks.size() < _maxConcurrentTasks )
			{
				task = _tasksQueue.dequeue();				
				if( task != null )
				{					
					_runningTasks.put( task.getIdentifier(), task );
					// The task is registered as running before execute. A completion that fires
					// synchronously inside execute then finds it in the map.
					setExecutionTimeout( task );
				}
			}
		}
		if( task != null )
		{
			// Runs outside the lock, so other threads are not blocked while a request starts and
			// its callbacks do not run under the lock.
			task.execute();
		}
		return task != null;
	}	
	
	class TimeoutCapture
	{
		public Task task;
	}
	
	/**
	 * Registers a timer on the main thread that cancels the task and pushes a timeout error into it once the execution timeout elapses.
	 * @param task The task to become canceled in case of timeout.
	 */
	private void setExecutionTimeout( Task task )
	{
		final TimeoutCapture captured = new TimeoutCapture();
		captured.task = task;
		// The timer is created and registered on the main thread, keyed by the task identifier.
		NativeThreadUtility.executeOnMainThread( new ExecutionBlock() {
			public void invoke() {
				CPTimer timer = new CPTimer( null );
				synchronized( _lock )
				{
					if( _runningTasks.get( captured.task.getIdentifier() ) != captured.task )
					{
						return;
					}
					_runningTasksTimeoutTimers.put( captured.task.getIdentifier(), timer );
					timer.startAndFireOnce( _executionTimeoutInSeconds, new ExecutionBlock() {
						public void invoke() {
							// The cancel runs first: it frees the slot, stops tracking the task and
							// restores the caller's blocks. The pushed error then reaches only the
							// caller's error handler and is never retried.
							cancelTask( captured.task.getIdentifier() );
							_logger.error( "Task execution timed out. Task: {}", captured.task.getLogInfo() );
							captured.task.pushError( new CloudError( "Execution timed out", null ) );
						}
					});
				}
			}
		});				
	}
	
	/**
	 * Cleans up a task after its execution finished or its canceled.
	 * @param key The key of the task.
	 * @return The running tasked that is cleaned up.
	 */
	private Task cleanupTask( String key )
	{
		Task task = null;
		
		synchronized( _lock )
		{
			task = (Task) _runningTasks.get( key );
			if( task != null )
			{
				// Freeing the slot here lets the runLoop call below start the next queued task.
				NativeDictionaryUtility.removeValue( _runningTasks, key );
				CPTimer timer = (CPTimer) _runningTasksTimeoutTimers.get( key );
				if( timer != null )
				{
					timer.stop();
				}				
				NativeDictionaryUtility.removeValue( _runningTasksTimeoutTimers, key );
			}
			else
			{
				for( int i = _tasksQueue.getCount(); i > 0; i-- )
				{
					Task queued = _tasksQueue.dequeue();
					if( task == null && queued.getIdentifier().equals( key ) )
					{
						task = queued;
					}
					_tasksQueue.enqueue( queued );
				}
				_tasksQueue.remove( task );
			}
		}
		// Runs outside the lock; runLoop takes the lock again for each task it starts.
		runLoop();
		
		// Returns null when the key is neither among the running tasks nor in the queue.
		return task;
	}	
}
