/*
 * Callback that takes no arguments and returns nothing, invoked as one unit of work.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerLockBlock {
	public abstract void invoke();
}
