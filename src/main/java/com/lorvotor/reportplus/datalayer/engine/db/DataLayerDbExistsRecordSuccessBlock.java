/*
 * Callback receiving whether a record exists.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

public interface DataLayerDbExistsRecordSuccessBlock {
	void invoke(boolean b);
}
