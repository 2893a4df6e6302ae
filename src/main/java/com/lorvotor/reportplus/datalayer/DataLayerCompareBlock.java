/*
 * Comparison callback that takes two objects and returns an int result.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerCompareBlock {
	public abstract int invoke(Object a, Object b);
}
