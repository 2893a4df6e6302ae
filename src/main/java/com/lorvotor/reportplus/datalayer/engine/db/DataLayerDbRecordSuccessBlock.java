/*
 * Callback receiving one record as a map; DbCacheStorage treats a null map as a missing record.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import java.util.HashMap;

public interface DataLayerDbRecordSuccessBlock {
	void invoke(HashMap record);
}
