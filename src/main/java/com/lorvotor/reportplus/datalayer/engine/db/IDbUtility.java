/*
 * Callback-based contract for a table store: most data calls report through a success handler or
 * an errorHandler, while copyFrom, evictLRUSelect and createIndex return directly.
 * DbWithInMemoryCopy implements it by pairing two instances from NativeDbUtilityFactory and
 * forwarding each call to one or both of them.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectContinueBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

import java.util.ArrayList;
import java.util.HashMap;

public interface IDbUtility
{
    void getFieldValueFromSingleRecord(String table, 
                                       String keyFieldName, 
                                       Object keyValue, 
                                       String valueFieldName, 
                                       String lastAccessedFieldName, 
                                       DataLayerDbGetFieldValueSuccessBlock handler, 
                                       DataLayerErrorBlock errorHandler);
	
	/**
	 * DbWithInMemoryCopy passes the handler only to its memory store, so the record a caller
	 * receives comes from that copy.
	 */
	void getSingleRecord(String table, 
                         String keyFieldName, 
                         Object keyValue, 
                         String lastAccessedFieldName, 
                         DataLayerDbRecordSuccessBlock handler, 
                         DataLayerErrorBlock errorHandler);
	
	/**
	 * DbWithInMemoryCopy's implementation passes null for both timestamp field names to its
	 * stores.
	 */
	void updateRecord(String table, 
                      String keyFieldName, 
                      String currentKeyValue, 
                      HashMap values, 
                      String lastUpdatedFieldName, 
                      String lastAccessedFieldName, 
                      DataLayerSuccessBlock handler, 
                      DataLayerErrorBlock errorHandler);
	
	void existsRecord(String table, 
                      String keyFieldName, 
                      Object keyValue, 
                      DataLayerDbExistsRecordSuccessBlock handler, 
                      DataLayerErrorBlock errorHandler);
	
	void insertRecord(String table,
			          HashMap values, 
					  String createdFieldName, 
					  String lastUpdatedFieldName, 
					  String lastAccessedFieldName, 
					  DataLayerSuccessBlock handler, 
					  DataLayerErrorBlock errorHandler);
	
	void insertOrUpdateRecord(String table,
			                  String keyFieldName, 
                              HashMap values, 
                              String createdFieldName,
					          String lastUpdatedFieldName, 
                              String lastAccessedFieldName, 
                              DataLayerSuccessBlock handler, 
                              DataLayerErrorBlock errorHandler);
	
	void clearTables(ArrayList tableNames, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler);
	
	/**
	 * The success value is the number of deleted rows as an Integer; DbWithInMemoryCopy compares
	 * the counts its two stores return.
	 */
	void deleteRecords(String tableName, String keyFieldName, Object keyValue, DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler);
	
	/**
	 * DbWithInMemoryCopy's factory abandons the build when this returns false.
	 */
	boolean copyFrom(IDataLayerContext callerContext, String path, String tableName, DataLayerErrorBlock errorHandler);
	
	void deleteNotReferencedRecords(String table, String keyField, String secondaryTable, String secondaryTableField, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler);
	
	/**
	 * DbWithInMemoryCopy calls this on a failed build and after any paired write whose memory step
	 * fails.
	 */
	void closeAllConnections();
	
	/**
	 * DbWithInMemoryCopy sends this only to its in-memory store.
	 */
	Object evictLRUSelect(String table, String uniqueFieldName, String lastAccessedFieldName, String dataFieldName, long cacheMinAge, DataLayerObjectContinueBlock continueBlock);

    public void createIndex(String indexName, String table, String indexedField);
}
