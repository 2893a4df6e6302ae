/*
 * Callback that answers true or false for the one object given.
 */
package com.lorvotor.controls;

public interface BoolForObjectBlock {
	public abstract boolean invoke(Object obj);
}
