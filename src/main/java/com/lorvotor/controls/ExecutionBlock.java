/*
 * A callback with no arguments and no result; GenericRequest uses one to continue work.
 */
package com.lorvotor.controls;

public interface ExecutionBlock {
	public abstract void invoke();
}
