/*
 * Callback receiving a single value as a plain Object.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

public interface DataLayerDbGetFieldValueSuccessBlock {
	void invoke(Object value);
}
