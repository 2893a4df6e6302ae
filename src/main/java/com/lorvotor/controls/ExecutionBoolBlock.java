/*
 * A callback that receives one boolean value and returns nothing.
 */
package com.lorvotor.controls;

public interface ExecutionBoolBlock {
	public abstract void invoke(boolean value);
}
