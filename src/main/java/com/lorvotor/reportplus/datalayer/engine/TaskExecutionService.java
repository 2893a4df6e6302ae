/*
 * Runs data-layer work on background threads. Immediate work goes to a growing thread pool, and
 * delayed work waits on a single scheduler thread before being handed to that pool. Unique tasks
 * serialize on a per-key lock entry, so only one block for each category and key runs at a time.
 * Exceptions thrown by blocks become errors passed to the caller's error handler. The single
 * shared instance owns both pools and the lock map.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerScheduledAsyncBlock;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TEUniqueOperationBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskExecutionService implements ITaskExecutionService {
	
	private static TaskExecutionService instance = new TaskExecutionService();
	
	private ExecutorService executor;
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Guarded by its own monitor; an entry exists while some task holds or waits for its key.
	 */
	private Map<String, TaskLockEntry> locks;
	
	
	public static TaskExecutionService getInstance() {
		return instance;
	}

	private TaskExecutionService() {
		executor = Executors.newCachedThreadPool();
		scheduledExecutorService = Executors.newScheduledThreadPool(1);
		locks = new HashMap<>();
	}
	
	@Override
	public void executeAsync(final DataLayerAsyncBlock block, final DataLayerErrorBlock errorHandler) {
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					block.invoke();
				} catch(Exception exc) {
					errorHandler.invoke(ReportPlusError.createError(exc));
				}
			}
		});
	}
	

	@Override
	public TaskHandle executeAsync(int delayMillis, final DataLayerAsyncBlock block, final DataLayerErrorBlock errorHandler) {
		final ScheduledFuture<?>[] res = new ScheduledFuture[1];
		res[0] = scheduledExecutorService.schedule(new Runnable() {
			
			@Override
			public void run() {
				if (res[0] != null && res[0].isCancelled())
					return;
				executeAsync(block, errorHandler);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
		
		return new TaskHandle(new DataLayerAsyncBlock() {
			
			@Override
			public void invoke() {
				// cancel(false) never interrupts, and once the scheduler has handed the block to
				// the pool, cancelling no longer stops it.
				res[0].cancel(false);
			}
		});
	}
	
	@Override
	public TaskHandle executeUniqueTask(final String category, final String cacheKey, final DataLayerScheduledAsyncBlock block,
			final DataLayerErrorBlock errorHandler) {
		final DataLayerBlock[] endBlock = new DataLayerBlock[1];
		executeAsync(new DataLayerAsyncBlock() {
			
			@Override
			public void invoke() {
				// Without a category the key is the cache key alone; category "tabulardata" with
				// key "k1" gives "tabulardata:k1".
				final String key = (category == null) ? cacheKey : (category + ":" + cacheKey);
				TaskLockEntry entry;
				synchronized (locks) {
					entry = locks.get(key);
					if (entry == null) {
						entry = new TaskLockEntry();
						locks.put(key, entry);
					}
					// Counting the waiter while still holding locks keeps a releasing task from
					// removing this entry between the lookup and the wait.
					synchronized (entry.executionLock) {
						entry.waitingCount++;
					}
				}
				
				// waitingCount is lowered while this thread checks running and raised again around
				// each wait, so at release time it counts only threads that are still blocked.
				synchronized (entry.executionLock) {
					entry.waitingCount--;
					while (entry.running) {
						entry.waitingCount++;
						try {
							entry.executionLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							errorHandler.invoke(new ReportPlusError("Thread interrupted"));
							return;
						}
						entry.waitingCount--;
					}
					entry.running = true;
				}
				
				final TaskLockEntry finalEntry = entry;
				endBlock[0] = new DataLayerBlock() {
					// Makes release happen at most once, because both the task's own call and the
					// handle's cancel may invoke this block.
					private boolean released;
					
					@Override
					public void invoke() {
						// Takes locks before the entry's monitor, the same order the acquire path
						// uses, so the two paths cannot deadlock.
						synchronized (locks) {
							synchronized (finalEntry.executionLock) {
								if (released)
									return;
								released = true;
								finalEntry.running = false;
								if (finalEntry.waitingCount == 0)
									locks.remove(key);
								finalEntry.executionLock.notifyAll();
							}
						}
					}
				};
				
				try {
					// The block receives endBlock and must invoke it when its work ends; until
					// then, other tasks for the same key stay blocked.
					block.invoke(endBlock[0]);
				} catch (Exception exc) {
					endBlock[0].invoke();
					errorHandler.invoke(ReportPlusError.createError(exc));
				}
			}
		}, errorHandler);
		
		return new TaskHandle(new DataLayerAsyncBlock() {
			
			@Override
			public void invoke() {
				if (endBlock[0] != null)
					endBlock[0].invoke();
			}
		});
	}
	
	@Override
	public TaskHandle execute(String key, TEUniqueOperationBlock uniqueOperationBlock, ObjectBlock successBlock,
			ObjectBlock errorBlock) {
		return TaskExecutionUtility.getInstance().execute(this, key, uniqueOperationBlock, successBlock, errorBlock);
	}
	
	static class TaskLockEntry {
		boolean running;
		int waitingCount = 0;
		Object executionLock = new Object();
	}
}
