/*
 * Keeps cached strings in one database table keyed by cache key, with created, last-updated and
 * last-accessed times on each row. getNewInstance opens either a plain database or one with an
 * in-memory copy, depending on the options. If opening fails, the instance is still returned but
 * holds no database, and each read, write, stale and clear call hands the stored initialization
 * error to its error callback. Reads can treat entries updated before a given date as misses, and
 * setStale rekeys a row so its old key no longer matches. evictLRU deletes the rows the database
 * layer selects by last-accessed time.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.CacheStorageOptions;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGetCachedDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectContinueBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.ICacheStorage;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.LocalDbManager;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.DataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.DatasetField;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DbCacheStorage implements ICacheStorage {

	private static ILogger _logger = LoggerFactory.getInstance().getLogger("DbCacheStorage");
	
	private IDbUtility db	;
	
	private static String TABLE_NAME = "cached_data";
	
	private static String CACHE_KEY_FIELD = "cacheKey";
	private static String LAST_UPDATED_FIELD = "lastUpdated";
	private static String LAST_ACCESSED_FIELD = "lastAccessed";
	private static String DATA_FIELD = "cachedData";
	
	/**
	 * Set when opening the database failed, and passed to the error callback of the calls that
	 * find db null.
	 */
	private ReportPlusError initializationError;

	public static boolean storageSupportsInMemoryCopy(IDataLayerContext context)
	{
		return NativeDbUtilityFactory.supportsInMemory(context);
	}
	
	/**
	 * Always passes doNotThrowExceptions as true, so a failed open yields an instance carrying the
	 * error instead of an exception.
	 */
	public static ICacheStorage getNewInstance(IDataLayerContext context, String cacheCategory, CacheStorageOptions options)
	{
		return getNewInstanceInternal(context, cacheCategory, options, true);
	}

	/**
	 * Lets the anonymous error callbacks record an error, since a captured local variable cannot
	 * be reassigned.
	 */
	static class GetNewInstanceErrorHolder {
		public ReportPlusError error;
	}
	
	private static DbCacheStorage getNewInstanceInternal(IDataLayerContext context, String cacheName, CacheStorageOptions options, boolean doNotThrowExceptions)
	{
		final GetNewInstanceErrorHolder errorHolder = new GetNewInstanceErrorHolder();
		DbCacheStorage cacheStorage = new DbCacheStorage();
		IDbUtility db;
		String path = context.getFileSystem().getPathForDatasetCacheFile(null, cacheName, "sqlite");

		DatasetMetadata metadata = getMetadata();
		ArrayList tables = new ArrayList();
		tables.add(metadata);

		errorHolder.error = null;
		if (options.getInMemoryCopy()) {
			db = DbWithInMemoryCopy.newDbWithInMemoryCopy(context, path, metadata, LAST_ACCESSED_FIELD, new DataLayerErrorBlock()  {
				@Override
                public void invoke(ReportPlusError e) {
					errorHolder.error = e;
                }
			 });
		} else {
			db = NativeDbUtilityFactory.getNewInstance(context, path, false, tables,  new DataLayerErrorBlock() {
				@Override
                public void invoke(ReportPlusError e) {
					errorHolder.error = e;
                }
			 });
		}



		// The holder is read right after the factory call returns, so only an error reported
		// before that point is seen here.
		cacheStorage.initializationError = errorHolder.error;
		if (errorHolder.error != null) {
			// With doNotThrowExceptions set, the instance goes back with db left null, so later
			// calls fail through initializationError; otherwise a RuntimeException carries the
			// error message.
			if (doNotThrowExceptions) {
				return cacheStorage;
			} else {
				throw new  RuntimeException(errorHolder.error.getErrorMessage()); 
			}
		}

		// Registration happens only after a successful open.
		if (options.getRegisterCache()) {
			LocalDbManager.registerDatabase(path);
		}

		cacheStorage.db = db;
		return cacheStorage;
	}

	@Override
	public void getCachedData(String cacheKey, final Calendar createdAfter, final DataLayerGetCachedDataSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		final Calendar createdAfterCopy = createdAfter;
		final DataLayerGetCachedDataSuccessBlock handlerCopy = handler;
		if (db == null) {
			errorHandler.invoke(initializationError);
			return;
		}

		if (cacheKey == null) {
			errorHandler.invoke(new ReportPlusError("cacheKey is required"));
			return;
		}

		db.getSingleRecord(TABLE_NAME, CACHE_KEY_FIELD, cacheKey, LAST_ACCESSED_FIELD, new DataLayerDbRecordSuccessBlock() {
			@Override
            public  void invoke(HashMap cachedValues) {
				// A missing record and a record without data both yield null.
				String data = cachedValues == null ? null : (String) cachedValues.get(DATA_FIELD);
				if (data != null) {
					 Calendar updatedTime = (Calendar)cachedValues.get(LAST_UPDATED_FIELD);
					// With a createdAfter date, an entry whose update time compareCacheDates ranks
					// below that date counts as a miss. For example, an update at 10:00 against a
					// createdAfter of 11:00 compares below zero, so the handler gets null. With no
					// date, any stored data is returned.
					if (!NativeNullableUtility.isNullDateTime(createdAfterCopy)
							&& DataLayerUtility.compareCacheDates(updatedTime, NativeNullableUtility.unwrapDateTime(createdAfterCopy)) < 0) {
						handlerCopy.invoke(null);
						return;
					}
				}

				handlerCopy.invoke(data);

            }
			 }, errorHandler);
	}

	@Override
	public void getLastUpdateCachedData(String cacheKey, final DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		final DataLayerObjectSuccessBlock handlerCopy = handler;
		if (db == null) {
			errorHandler.invoke(initializationError);
			return;
		}

		if (cacheKey == null) {
			errorHandler.invoke(new ReportPlusError("cacheKey is required"));
			return;
		}

		db.getSingleRecord(TABLE_NAME, CACHE_KEY_FIELD, cacheKey, LAST_ACCESSED_FIELD, new DataLayerDbRecordSuccessBlock() {
			@Override
            public  void invoke(HashMap cachedValues) {
				// Reports the last-updated time only for entries that hold data; otherwise the
				// handler gets null.
				String data = cachedValues == null ? null : (String) cachedValues.get(DATA_FIELD);
				if (data != null) {
					 Calendar updatedTime = (Calendar)cachedValues.get(LAST_UPDATED_FIELD);
					handlerCopy.invoke(updatedTime);
				}
				else {
					handlerCopy.invoke(null);
				}

			}
		}, errorHandler);

	}

	@Override
	public void storeData(String cacheKey, String data, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {

		if (db == null) {
			errorHandler.invoke(initializationError);
			return;
		}

		// Only the key and the data are supplied from here; the timestamp columns are named in the
		// call so insertOrUpdateRecord can handle them.
		HashMap values = new HashMap();

		values.put(CACHE_KEY_FIELD, cacheKey);
		values.put(DATA_FIELD, data);

		// The literal "created" must match the column name declared in getMetadata.
		db.insertOrUpdateRecord(TABLE_NAME, CACHE_KEY_FIELD, values, "created", LAST_UPDATED_FIELD, LAST_ACCESSED_FIELD,
				handler, errorHandler);

	}

	@Override
	public void setStale(final String cacheKey, final DataLayerErrorBlock errorBlock) {
		final String cacheKeyCopy = cacheKey;
		final DataLayerErrorBlock errorBlockCopy = errorBlock;
		if (db == null) {
			errorBlock.invoke(initializationError);
			return;
		}
		// When the key has no record, nothing is changed and no callback runs.
		db.existsRecord(TABLE_NAME, CACHE_KEY_FIELD, cacheKeyCopy, new DataLayerDbExistsRecordSuccessBlock() {
			@Override
            public void invoke(boolean b) {
				if (!b) {
					return;
				}

				HashMap values = new HashMap();
				// The row is kept but rekeyed so that lookups by the old key miss. For example,
				// key "sales" at time 123 becomes "STALE_123_sales".
				values.put(CACHE_KEY_FIELD, "STALE_" + NativeStringUtility.toString(Long.valueOf(NativeDateUtility.getCurrentTimeInNativeTimeSpan())) + "_" + cacheKeyCopy);
				// The success of the rename is ignored; only errors reach errorBlock.
				db.updateRecord(TABLE_NAME, CACHE_KEY_FIELD, cacheKeyCopy, values, LAST_UPDATED_FIELD,
						LAST_ACCESSED_FIELD, new DataLayerSuccessBlock() {
							@Override
                            public void invoke() {

                            }
						}, errorBlockCopy);
            }
		}, errorBlockCopy);
	}

	@Override
	public void clearCache(DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		if (db == null) {
			errorHandler.invoke(initializationError);
			return;
		}
		// Empties the single cache table rather than removing the database.
		ArrayList tableNames = new ArrayList();
		tableNames.add(TABLE_NAME);
		db.clearTables(tableNames, handler, errorHandler);
	}

	/**
	 * Schema shared by both open paths: cacheKey is the string primary key, the data column holds
	 * strings, and three date-time columns hold the creation, update and access times.
	 */
	private static DatasetMetadata getMetadata() {
		DatasetMetadata cachedData = new DatasetMetadata(TABLE_NAME);

		DatasetField cacheKeyField = new DatasetField(CACHE_KEY_FIELD, DashboardDataType.STRING1);
		cacheKeyField.setPrimaryKey(true);

		cachedData.addField(cacheKeyField);
		cachedData.addField(new DatasetField(DATA_FIELD, DashboardDataType.STRING1));
		cachedData.addField(new DatasetField("created", DashboardDataType.DATE_TIME));
		cachedData.addField(new DatasetField(LAST_UPDATED_FIELD, DashboardDataType.DATE_TIME));
		cachedData.addField(new DatasetField(LAST_ACCESSED_FIELD, DashboardDataType.DATE_TIME));

		return cachedData;
	}

	@Override
	public void closeAllConnections()
	{
		// Does nothing when the open failed and db is null.
		if (db != null)
		{
			db.closeAllConnections();
		}
	}

	/**
	 * Mutable holder so the delete callbacks can write results that evictLRU reads afterwards.
	 */
	class EvictLRUHolder {
		public Object selected;
		public int changes;
	
	}
	@Override
    public boolean evictLRU(long cacheMinAge, DataLayerObjectContinueBlock continueBlock) {
		if (db == null) {
			return false;
		}
		final EvictLRUHolder holder = new EvictLRUHolder();
		// Asks the database which entries to evict by last-accessed time, passing the minimum age
		// and continueBlock through; a null selection makes the method return false.
		holder.selected = db.evictLRUSelect(TABLE_NAME, CACHE_KEY_FIELD, LAST_ACCESSED_FIELD, DATA_FIELD, cacheMinAge, continueBlock);
		if (holder.selected != null) {
			holder.changes = 0;
			db.deleteRecords(TABLE_NAME, CACHE_KEY_FIELD, holder.selected, new DataLayerObjectSuccessBlock() {

			@Override
            public void invoke(Object oChanges) {
				holder.changes = (Integer) oChanges;
            }
			}, new DataLayerErrorBlock() {
					@Override
                    public void invoke(ReportPlusError e) {
						_logger.error("Could not evict cache entry {}, error: {}", holder.selected, e);

                    }
			});
			// True only when the success callback has set the change count to exactly 1; a failed
			// delete is logged and leaves the count at 0.
			return holder.changes == 1;
		}
		return false;
    }





	

}
