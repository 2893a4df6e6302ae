/*
 * Supplies one shared retainer: the constructor is private, so createRetainer returns the same
 * static instance on every call.
 */
package com.lorvotor.reportplus.datalayer.engine.util;

public class AsyncObjectRetainer {

	private static AsyncObjectRetainer defaultRetainer = new AsyncObjectRetainer();

	public static AsyncObjectRetainer createRetainer() {
		return AsyncObjectRetainer.defaultRetainer;
	}

	private AsyncObjectRetainer() {
	}

	public void retainObject(Object objToTrack) {
	}

	public void stopRetainingObject(Object targetObject) {
	}

}
