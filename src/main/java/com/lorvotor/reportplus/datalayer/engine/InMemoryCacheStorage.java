/*
 * Keeps cached objects in a hash map guarded by the instance lock, each stamped with its creation
 * time in epoch milliseconds. When a cloner is set, a clone is stored instead of the caller's
 * reference, and each read returns a further clone. Callbacks run after the lock is released, and
 * the error blocks are never invoked.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.engine.db.DataLayerGetCachedObjectSuccessBlock;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class InMemoryCacheStorage implements IObjectCacheStorage {
	private Map<String, InMemoryCacheEntry> cache;
	CacheObjectCloner cloner;

	private static class InMemoryCacheEntry {
		Object data;
		long createdDate;
		public InMemoryCacheEntry(Object data) {
			this.data = data;
			createdDate = System.currentTimeMillis();
		}
	}

	public InMemoryCacheStorage(String category) {
		this(category, null);
	}
	
	public InMemoryCacheStorage(String name, CacheObjectCloner cloner) {
		this.cloner = cloner;
		cache = new HashMap<String, InMemoryCacheEntry>();
	}
	
	@Override
	public void getCachedObject(String cacheKey, Calendar createdAfter, DataLayerGetCachedObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		Object data = null;
		// The do-while(false) exists so that break can leave the lookup early while data is still
		// null.
		do {
			synchronized (this) {
				InMemoryCacheEntry entry = cache.get(cacheKey);
				if (entry != null) {
					// Freshness is strict: an entry created at 1000 ms misses for createdAfter
					// 1000 ms and hits for 999 ms. A miss still calls the handler, with null.
					if (createdAfter != null && !(entry.createdDate > createdAfter.getTime().getTime()))
						break;
					
					if (cloner != null)
						data = cloner.clone(entry.data);
					else
						data = entry.data;
				}
			}
		} while(false);
		handler.invoke(data);
	}

	@Override
	public void storeObject(String cacheKey, Object data, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		synchronized (this) {
			Object dataToStore;
			if (cloner != null) {
				dataToStore = cloner.clone(data);
			}
			else {
				dataToStore = data;
			}
			// Storing under an existing key replaces the entry and resets its creation time.
			this.cache.put(cacheKey, new InMemoryCacheEntry(dataToStore));
		}
		handler.invoke();
	}

	@Override
	public void clearCache(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		synchronized (this) {
			this.cache.clear();
		}
		handler.invoke();		
	}

}
