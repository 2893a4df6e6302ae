/*
 * Keeps a persistent database and an in-memory copy of one dataset table in step. Each paired
 * write goes to the persistent store first and is repeated on the memory copy only when that
 * succeeds, while existsRecord and evictLRUSelect are answered from memory alone. The factory
 * builds both stores, copies the table from path into memory and indexes the last-accessed field;
 * if setup fails it closes whatever it opened and returns null. If the memory step of a paired
 * call fails or disagrees, handleInconsistency closes both stores before the caller's error
 * handler runs.
 */
package com.lorvotor.reportplus.datalayer.engine.db;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectContinueBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.DatasetMetadata;

import java.util.ArrayList;
import java.util.HashMap;

public class DbWithInMemoryCopy implements IDbUtility
{

	/**
	 * Store that every paired write reaches first; its success decides whether the memory step
	 * runs at all.
	 */
	private IDbUtility dbPersistent;
	/**
	 * Filled from the persistent file in the factory; it serves the read-only lookups and receives
	 * each paired write second.
	 */
	private IDbUtility dbMem;

	/**
	 * Returns null whenever a store can't be opened or the copy fails; errorBlock goes to each of
	 * those calls, so they do the reporting. datasetMetadata must not be null, since its table
	 * name is read.
	 */
	public static DbWithInMemoryCopy newDbWithInMemoryCopy(IDataLayerContext context, 
                                                           String path, 
                                                           DatasetMetadata datasetMetadata,
                                                           String lastAccessedField,
	                                                       final DataLayerErrorBlock errorBlock)
	{
        // Both stores are created from this same one-table list, so their schemas match for the
        // dataset.
        ArrayList tablesList = new ArrayList();
		tablesList.add(datasetMetadata);
        
        final DbWithInMemoryCopy instance = new DbWithInMemoryCopy();
        
        final IDbUtility db = NativeDbUtilityFactory.getNewInstance(context, path, false, tablesList, errorBlock);
        if (db == null)
        {
            return null;
        }
        
        final IDbUtility dbMem = NativeDbUtilityFactory.getNewInMemoryInstance(context, tablesList, errorBlock);
        if (dbMem == null)
        {
            // Closes the already opened persistent store so a failed build leaves no connection
            // open.
            db.closeAllConnections();
            return null;
        }
        
		// Only the table named by datasetMetadata is copied from the file at path into memory.
		boolean copyRes = dbMem.copyFrom(context, path, datasetMetadata.getTableName(), errorBlock);
        if (!copyRes)
        {
            db.closeAllConnections();
            dbMem.closeAllConnections();
            return null;
        }
        
        // Only the memory copy gets this index; createIndex returns nothing, so this step can't
        // abort the build.
        dbMem.createIndex("lastAccessedIndex", datasetMetadata.getTableName(), lastAccessedField);
        
        // Fields are set only after every step has succeeded, so a returned instance holds two
        // open stores.
        instance.dbPersistent = db;
        instance.dbMem = dbMem;
        return instance;
	}

	@Override
	public void clearTables(final ArrayList tableNames, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// Clears disk first, then memory, and passes handler to the memory call so it fires after
		// both clears. A disk failure reaches errorHandler with both stores still open; a memory
		// failure goes through handleInconsistency.
		this.dbPersistent.clearTables(tableNames, new DataLayerSuccessBlock(){ public void invoke()
		{
			DbWithInMemoryCopy.this.dbMem.clearTables(tableNames, handler, new DataLayerErrorBlock(){ public void invoke(ReportPlusError e)
			{
				DbWithInMemoryCopy.this.handleInconsistency(errorHandler, e);
			}}
			);
		}}
		, errorHandler);
	}

	@Override
	public void closeAllConnections()
	{
        // The null checks cover an instance built by the default constructor, whose fields stay
        // unset.
        if (this.dbPersistent != null)
        {
            this.dbPersistent.closeAllConnections();
        }
        if (this.dbMem != null)
        {
            this.dbMem.closeAllConnections();
        }
	}

	@Override
	public boolean copyFrom(IDataLayerContext context, String path, String tableName, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler)
	{
		return false;
	}

	@Override
	public void createIndex(String indexName, String table, String indexedField)
	{
	}

	@Override
	public void deleteNotReferencedRecords(String table, String keyField, String secondaryTable, String secondaryTableField, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
	}

	@Override
	public void deleteRecords(final String tableName, final String keyFieldName, final Object keyValue, final DataLayerObjectSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// Deletes by key on disk, then in memory, and compares the change counts. For example, 3
		// rows on disk and 3 in memory passes 3 to handler, while 3 and 2 report an inconsistency
		// and close both stores.
		this.dbPersistent.deleteRecords(tableName, keyFieldName, keyValue, new DataLayerObjectSuccessBlock(){ public void invoke(Object value)
		{
			// Unboxes the disk count; the success value must be an Integer or the cast throws.
			final int changes = (Integer)value;
			DbWithInMemoryCopy.this.dbMem.deleteRecords(tableName, keyFieldName, keyValue, new DataLayerObjectSuccessBlock(){ public void invoke(Object memValue)
			{
				if (((Integer)memValue).intValue() != changes)
				{
					DbWithInMemoryCopy.this.handleInconsistency(errorHandler, new ReportPlusError("Inconsistent number of changes between db and mem"));
				}
				else
				{
					handler.invoke(changes);
				}
			}}
			, new DataLayerErrorBlock(){ public void invoke(ReportPlusError e)
			{
				DbWithInMemoryCopy.this.handleInconsistency(errorHandler, e);
			}}
			);
		}}
		, errorHandler);
	}

	@Override
	public Object evictLRUSelect(String table, String uniqueFieldName, String lastAccessedFieldName, String dataFieldName, long cacheMinAge, DataLayerObjectContinueBlock continueBlock)
	{
		// Eviction candidates are selected from the memory copy only; the persistent store isn't
		// consulted.
		return this.dbMem.evictLRUSelect(table, uniqueFieldName, lastAccessedFieldName, dataFieldName, cacheMinAge, continueBlock);
	}

	@Override
	public void existsRecord(String table, String keyFieldName, Object keyValue, DataLayerDbExistsRecordSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
		// Answered from memory alone, which is only correct while the two copies agree.
		this.dbMem.existsRecord(table, keyFieldName, keyValue, handler, errorHandler);
	}

	@Override
	public void getFieldValueFromSingleRecord(String table, String keyFieldName, Object keyValue, String valueFieldName, String lastAccessedFieldName, DataLayerDbGetFieldValueSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
	}

	@Override
	public void getSingleRecord(final String table, final String keyFieldName, final Object keyValue, final String lastAccessedFieldName, final DataLayerDbRecordSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// The record delivered to this callback is dropped: the caller's handler gets the record
		// the memory copy returns. A disk failure goes straight to errorHandler, a memory failure
		// closes both stores.
		this.dbPersistent.getSingleRecord(table, keyFieldName, keyValue, lastAccessedFieldName, new DataLayerDbRecordSuccessBlock(){ public void invoke(HashMap record)
		{
			DbWithInMemoryCopy.this.dbMem.getSingleRecord(table, keyFieldName, keyValue, lastAccessedFieldName, handler, new DataLayerErrorBlock(){ public void invoke(ReportPlusError e)
			{
				DbWithInMemoryCopy.this.handleInconsistency(errorHandler, e);
			}}
			);
		}}
		, errorHandler);
	}

	@Override
	public void insertOrUpdateRecord(final String table, final String keyFieldName, final HashMap values, final String createdFieldName, final String lastUpdatedFieldName, final String lastAccessedFieldName, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// The same values map goes to both stores in turn; handler runs only after the memory
		// write succeeds.
		this.dbPersistent.insertOrUpdateRecord(table, keyFieldName, values, createdFieldName, lastUpdatedFieldName, lastAccessedFieldName, new DataLayerSuccessBlock(){ public void invoke()
		{
			DbWithInMemoryCopy.this.dbMem.insertOrUpdateRecord(table, keyFieldName, values, createdFieldName, lastUpdatedFieldName, lastAccessedFieldName, handler, new DataLayerErrorBlock(){ public void invoke(ReportPlusError e)
			{
				DbWithInMemoryCopy.this.handleInconsistency(errorHandler, e);
			}}
			);
		}}
		, errorHandler);
	}

	@Override
	public void insertRecord(String table, HashMap values, String createdFieldName, String lastUpdatedFieldName, String lastAccessedFieldName, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
	{
	}

	@Override
	public void updateRecord(final String table, final String keyFieldName, final String currentKeyValue, final HashMap values, final String lastUpdatedFieldName, final String lastAccessedFieldName, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
	{
		// Both stores get null for the last-updated and last-accessed field names, so the caller's
		// values for those arguments are not passed on.
		this.dbPersistent.updateRecord(table, keyFieldName, currentKeyValue, values, null, null, new DataLayerSuccessBlock(){ public void invoke()
		{
			DbWithInMemoryCopy.this.dbMem.updateRecord(table, keyFieldName, currentKeyValue, values, null, null, new DataLayerSuccessBlock(){ public void invoke()
			{
				// Runs the caller's handler only once both updates have succeeded.
				handler.invoke();
			}}
			, new DataLayerErrorBlock(){ public void invoke(ReportPlusError e)
			{
				DbWithInMemoryCopy.this.handleInconsistency(errorHandler, e);
			}}
			);
		}}
		, errorHandler);
	}

    // The persistent and in-memory copies diverged: close both and report the error.
    private void handleInconsistency(DataLayerErrorBlock block, ReportPlusError error)
    {
        // Closing comes first, so by the time the error handler runs, the instance has already
        // dropped both stores.
        this.closeAllConnections();
        block.invoke(error);
    }
}
