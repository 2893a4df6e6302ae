/*
 * Success callback that takes no arguments and returns nothing.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerSuccessBlock {
	public abstract void invoke();
}
