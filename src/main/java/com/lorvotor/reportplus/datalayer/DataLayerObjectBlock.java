/*
 * Callback that takes no arguments and returns a single Object.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerObjectBlock {
	public abstract Object invoke();
}
