/*
 * A callback that turns any object into a string it returns.
 */
package com.lorvotor.controls;

public interface StringForObjectBlock {
	public abstract String invoke(Object obj);
}
