/*
 * Callback that receives a parent object and returns an Object for it.
 */
package com.lorvotor.reportplus.datalayer;

public interface DataLayerObjectCreationBlock {
	public abstract Object invoke(Object parent);
}
