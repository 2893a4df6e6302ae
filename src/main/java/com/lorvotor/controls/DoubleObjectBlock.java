/*
 * A callback that takes two objects and returns nothing.
 */
package com.lorvotor.controls;

public interface DoubleObjectBlock {
	public abstract void invoke(Object obj1, Object obj2);
}
