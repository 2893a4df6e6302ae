/*
 * Callback that takes two typed arguments and returns nothing.
 */
package com.lorvotor.controls;

public interface Action__2<T1, T2> {
	public abstract void invoke(T1 arg1, T2 arg2);
}
