/*
 * Coalesces concurrent requests for the same key into one running operation. Each caller registers
 * a watcher, only the first caller starts the operation on the task service, and on completion
 * each watcher still registered is notified in its own async work item. The cached variant first
 * asks a check block for a result and joins the shared operation only on a miss, checking again
 * once it owns the operation. runAll starts a list of callback tasks and calls a handler after
 * they have all reported done.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.Action;
import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Action__2;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationCompletionBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has functions to help run tasks
 */
public class TaskExecutionUtility {
	
	private static TaskExecutionUtility _instance = new TaskExecutionUtility();
	
	public static TaskExecutionUtility getInstance() { return _instance; }

	private static ILogger _logger = LoggerFactory.getInstance().getLogger("TaskExecutionUtility");
	
	private Object _lock;
	
	/**
	 * Maps each key to its Operation while it runs; finished removes the entry, so the next
	 * request for that key starts a fresh operation.
	 */
	private HashMap _operations;
	
	/**
	 * constructor
	 */
	public TaskExecutionUtility() {
		_lock = new Object();
		_operations = new HashMap();
	}
	
	
	class CachedExecuteContext {
		public TaskHandle taskHandle;
		/**
		 * Set false before joining the shared operation and true only for the caller whose inner
		 * block actually runs, so successBlock's second argument tells whether this caller
		 * produced the result or received one produced for another caller.
		 */
		public boolean ownsResult;
		public ITaskExecutionService taskExecSrv;
		public String key;
		public Action__2<Action__1<Object>, Boolean> checkCacheBlock;
		public TEUniqueOperationBlock uniqueOperationBlock;
		public Action__2<Object, Boolean> successBlock;
		public ObjectBlock errorBlock;
		public TEUniqueOperationCompletionBlock finishedBlock;
	}
	
	
	/**
	 * Executes the uniqueOperationBlock such that only one operation per key is executing at a time.
	 * The checkCacheBlock may return a ReportPlusError, which is treated as a failure.
	 */
	public	TaskHandle execute(final ITaskExecutionService taskExecSrv,
			final String key,
			final Action__2<Action__1<Object>, Boolean> checkCacheBlock,
			final TEUniqueOperationBlock uniqueOperationBlock,
			final Action__2<Object, Boolean> successBlock,
			final ObjectBlock errorBlock) {

		final CachedExecuteContext context = new CachedExecuteContext();
		context.taskExecSrv = taskExecSrv;
		context.key = key;
		context.checkCacheBlock = checkCacheBlock;
		context.uniqueOperationBlock = uniqueOperationBlock;
		context.successBlock = successBlock;
		context.errorBlock = errorBlock;
		context.taskHandle = new TaskHandle();
		
		// The first check passes false as its flag and the recheck inside the operation passes
		// true; what the check block does with the flag is left to the caller.
		context.checkCacheBlock.invoke(new Action__1<Object>() {
			
			@Override
			public void invoke(final Object cachedResult) {
				if(cachedResult instanceof ReportPlusError) {
					context.errorBlock.invoke(cachedResult);
				} else if (cachedResult != null) {
					// A cache hit is reported with true as the second argument, and no operation
					// is started.
					context.successBlock.invoke(cachedResult, true);
				} else {
					context.ownsResult = false;
					TaskHandle innerTh = execute(context.taskExecSrv, context.key,
							new TEUniqueOperationBlock() {

								@Override
								public void invoke(
										final TEUniqueOperationCompletionBlock finishedBlock) {
									context.finishedBlock = finishedBlock;
									context.ownsResult = true;
									// Checks again once this caller owns the operation, so a
									// result that appeared after the first check completes the
									// operation without running uniqueOperationBlock.
									context.checkCacheBlock
											.invoke(new Action__1<Object>() {

												@Override
												public void invoke(
														final Object cachedResult2) {
													if (cachedResult2 instanceof ReportPlusError) {
														context.finishedBlock
																.invoke(false,
																		cachedResult2);
													} else if (cachedResult2 != null) {
														context.finishedBlock
																.invoke(true,cachedResult2);
													} else {
														context.uniqueOperationBlock
																.invoke(context.finishedBlock);
													}
												}
												
											}, true);
								}
							},
							new ObjectBlock() {

								@Override
								public void invoke(Object o) {
									context.successBlock.invoke(o, context.ownsResult);
								}
							},
							context.errorBlock);
					// The handle was created up front so the caller receives it even when the
					// cache check answers asynchronously; the inner handle is attached to it only
					// on a miss.
					context.taskHandle.setInternalTask(innerTh);
				}
			}
		}, false);
		
		return context.taskHandle;
	}
	
	
	class ExecuteContext {
		public OperationWatcher watcher;
		public ITaskExecutionService taskExecSrv;
		public String key;
		public TEUniqueOperationBlock uniqueOperationBlock;
	}

	/**
	 * Executes the uniqueOperationBlock such that only one operation per key is executing at a time.
	 */
	public  TaskHandle execute(final ITaskExecutionService taskExecSrv,
			final String key,
			final TEUniqueOperationBlock uniqueOperationBlock,
			final ObjectBlock successBlock,
			final ObjectBlock errorBlock) {
		final ExecuteContext context = new ExecuteContext();
		context.taskExecSrv = taskExecSrv;
		context.key = key;
		context.uniqueOperationBlock = uniqueOperationBlock;
		
		boolean mustExecuteUnique = false;
		context.watcher = null;
		
		// Registering the watcher and claiming the running flag happen under one lock, so exactly
		// one caller per key starts the operation and later callers only wait for its result.
		synchronized (_lock) {
			Operation operation = ensureOperation(context.key);
			context.watcher = operation.addWatcher(successBlock, errorBlock);

			if(!operation.getIsRunning()){
				operation.setIsRunning(true);
				mustExecuteUnique = true;
			}
		}
		
		if(mustExecuteUnique) {
			// The operation runs outside the lock and must call its completion block exactly once,
			// because a second call finds no operation and is only logged.
			context.taskExecSrv.executeAsync(
					new DataLayerAsyncBlock() {
						
						@Override
						public void invoke() {
							context.uniqueOperationBlock.invoke(new TEUniqueOperationCompletionBlock() {
								
								@Override
								public void invoke(boolean succeed, Object resultOrError) {
									finished(context.taskExecSrv, context.key, succeed, resultOrError);
								}
							});
						}
					}, new DataLayerErrorBlock() {
						
						@Override
						public void invoke(ReportPlusError e) {
							// If the task service cannot run the operation, finished is still
							// called with the error so that watchers are not left waiting.
							_logger.error("ExecuteAsync failed for {} when executing the unique operation. We'll be " +
							"calling Finished to avoid, as much as possible, a lack of response to the client. However, this " +
							"is an abnormal situation that should be investigated.", context.key);
							finished(context.taskExecSrv, context.key, false, e);
						}
					});
		}

		return new TaskHandle(new DataLayerAsyncBlock() {
			
			@Override
			public void invoke() {
				removeWatcher(context.key, context.watcher);
			}
		});
	}
	
	
	private Operation ensureOperation(String key) {
		Operation o = null;
		synchronized (_lock) {
			o = (Operation) _operations.get(key);
			if(o == null) {
				o = new Operation();
				_operations.put(key, o);
			}
		}
		return o;
	}
	
	private void removeWatcher(String key, OperationWatcher watcher) {
		synchronized (_lock) {	
			Operation o = (Operation) _operations.get(key);
			if(o != null) {
				o.getWatchers().remove(watcher);
			}
		}
	}

	private void finished(final ITaskExecutionService taskExecSrv, String key, boolean succeed, Object resultOrError) {
		// Do NOT execute neither the success nor the error callbacks from *within* this method,
		// since we are within a synchronized lock block.

		synchronized (_lock) {
			// Removing the operation before notifying means a request for this key that arrives
			// during notification starts a new operation instead of joining this finished one.
			Operation operation = (Operation) _operations.get(key);
			if(operation == null) {
				_logger.error("Finished was called for a non-existent operation, for {}. Likely, a success or " +
						"errorHandler was called more than once. Check previous log messages.",
						key);
				return;
			}
			
			_operations.remove(key);
			int count = operation.getWatchers().size();
			final long startTime = NativeDataLayerUtility.getCurrentTime();
			// Each watcher's callback is queued on the task service rather than called here, so
			// caller code never runs while _lock is held; only the last watcher gets lastOne,
			// which logs the total time.
			for(int i = 0; i < count; i++)  {
				notifyWatcher(taskExecSrv,
						(OperationWatcher) operation.getWatchers().get(i),
						succeed, resultOrError, key, (i == count - 1), startTime);
			}
		}

	}
	
	

	private static void notifyWatcher(final ITaskExecutionService taskExecSrv, final OperationWatcher watcher, final boolean succeed,
			final Object resultOrError, final String key, final boolean lastOne, final long startTime) {
		// Execute in an asynchronous Work Item instead of doing the work directly.
		taskExecSrv.executeAsync(new DataLayerAsyncBlock() {
			
			@Override
			public void invoke() {
				if(lastOne) {
					debugInfo(key, startTime);
				}

				if(succeed) {
					watcher.getSuccessBlock().invoke(resultOrError);
				} else {
					watcher.getErrorBlock().invoke(resultOrError);
				}
			}
		}, new DataLayerErrorBlock() {
			
			@Override
			public void invoke(ReportPlusError e) {
				_logger.error("ExecuteAsync failed for {} when invoking the callback {}. This is an abnormal " +
						"situation that should be investigated.",
						key, succeed);
			}
		});
	}

	/**
	 * Prints out debug info about the performance of notifying all the watchers.
	 */
	private static void debugInfo(String key, long startTime) { 
		// Logs at debug level only when the time from finished to the start of the last watcher's
		// work item exceeds 500 ms.
		long elapsed = NativeDataLayerUtility.getElapsedMilliseconds(startTime);
		if(elapsed > 500) {
			_logger.debug("Notifying all watchers took {} for {}", elapsed, key);
		}
	}

	/**
	 * Runs each task with a shared done action, and the handler fires once the number of done
	 * calls equals the list size, or at once when the list is empty. Each element must be an
	 * Action__1<Action>, and a task that calls done twice is counted twice.
	 */
	public static void runAll(final ArrayList tasks, final Action handler) {
		if(tasks.size() == 0) {
			handler.invoke();
			return;
		}

		// An array so the anonymous done callbacks can increment it; synchronizing on it makes the
		// increment and the comparison atomic across threads.
		final int[] finishedCountWrapper = { 0 };

		for(int i = 0; i < tasks.size(); i++) {
			final Action__1<Action> task = (Action__1<Action>) tasks.get(i);
			task.invoke(new Action(){
				
				public void invoke() {
					boolean finished;
					synchronized(finishedCountWrapper) {
						finishedCountWrapper[0] = finishedCountWrapper[0]+1;
						finished = finishedCountWrapper[0] == tasks.size();
					}
					if(finished) { 
						handler.invoke();
					}
				}
			});
		}
	}
}
