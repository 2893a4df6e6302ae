/*
 * Flag that cancel sets; it is volatile so other threads see the change.
 */
package com.lorvotor.controls;

public class CancellationSignal {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
