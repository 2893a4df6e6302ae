/*
 * Success callback that receives a cache key string together with a Calendar timestamp.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.Calendar;

public interface DataLayerCacheKeySuccessBlock {
	public abstract void invoke(String cacheKey, Calendar timestamp);
}
