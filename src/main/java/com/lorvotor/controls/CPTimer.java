package com.lorvotor.controls;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a block once after a delay on a shared background thread.
 */
public class CPTimer {
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "CPTimer");
		t.setDaemon(true);
		return t;
	});

	private ScheduledFuture<?> future;

	/**
	 * contextId names the application context the timer belongs to; it does not change when or
	 * how the block runs.
	 */
	public CPTimer(String contextId) {
	}

	public synchronized void startAndFireOnce(double seconds, final ExecutionBlock block) {
		stop();
		future = scheduler.schedule(new Runnable() {
			public void run() {
				block.invoke();
			}
		}, (long)(seconds * 1000), TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancels the block if it has not run yet.
	 */
	public synchronized void stop() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}
}
