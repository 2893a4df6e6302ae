/*
 * A callback that receives one object and returns nothing.
 */
package com.lorvotor.controls;

public interface ObjectBlock {
	public abstract void invoke(Object obj);
}
