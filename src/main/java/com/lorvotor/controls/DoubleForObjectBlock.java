/*
 * A callback that computes a double from one object and returns it.
 */
package com.lorvotor.controls;

public interface DoubleForObjectBlock {
	public abstract double invoke(Object obj);
}
