/*
 * A callback that takes no argument and returns an object.
 */
package com.lorvotor.controls;

public interface ObjectExecutionBlock {
	public abstract Object invoke();
}
