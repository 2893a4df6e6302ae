/*
 * A callback that is handed one string and returns nothing.
 */
package com.lorvotor.controls;

public interface StringBlock {
	public abstract void invoke(String str);
}
