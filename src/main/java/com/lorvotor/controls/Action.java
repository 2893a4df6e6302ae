/*
 * Callback that takes no arguments and returns nothing.
 */
package com.lorvotor.controls;

public interface Action {
	public abstract void invoke();
}
