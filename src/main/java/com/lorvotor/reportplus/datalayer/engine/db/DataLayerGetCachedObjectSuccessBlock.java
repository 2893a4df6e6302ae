/*
 * Callback receiving a cached object as a plain Object.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

public interface DataLayerGetCachedObjectSuccessBlock {
	void invoke(Object value);
}
