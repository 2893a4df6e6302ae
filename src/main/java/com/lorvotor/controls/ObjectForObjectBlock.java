/*
 * A callback that maps one object to another object.
 */
package com.lorvotor.controls;

public interface ObjectForObjectBlock {
	public abstract Object invoke(Object obj);
}
