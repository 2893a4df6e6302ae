/*
 * Callback invoked with one CPJSONObject as its result.
 */
package com.lorvotor.controls;

public interface CPJSONObjectBlock {
	public abstract void invoke(CPJSONObject json);
}
