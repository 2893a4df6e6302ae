/*
 * Callback that takes one typed argument and returns nothing.
 */
package com.lorvotor.controls;

public interface Action__1<T> {
	public abstract void invoke(T arg);
}
