/*
 * Callback that takes no arguments and returns nothing, invoked to run one block of code.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerBlock {
	public abstract void invoke();
}
