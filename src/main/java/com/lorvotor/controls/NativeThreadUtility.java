package com.lorvotor.controls;

public class NativeThreadUtility {
	/**
	 * A server has no main (UI) thread, so the block runs at once on the calling thread.
	 */
	public static void executeOnMainThread(ExecutionBlock block) {
		block.invoke();
	}
}
