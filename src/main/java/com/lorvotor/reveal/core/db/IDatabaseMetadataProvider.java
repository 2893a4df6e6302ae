/*
 * Contract for fetching database metadata asynchronously: each method takes a service locator and
 * a data source, reports through a success or error callback block, and returns a TaskHandle for
 * the pending work.
 */
package com.lorvotor.reveal.core.db;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.IServiceLocator;

public interface IDatabaseMetadataProvider {
	
	
	/**
	 * Lists the objects of the data source; results arrive as a list through successBlock and
	 * failures through errorBlock.
	 */
	public abstract TaskHandle getDatabaseObjects(IServiceLocator sl, BaseDataSource dataSource, DataLayerListSuccessBlock successBlock, DataLayerErrorBlock errorBlock);
	
	
	

	/**
	 * Looks up a single object by a string id; the result arrives as one object in successBlock.
	 * The overload below takes a BaseDataSourceItem instead.
	 */
	public abstract TaskHandle getDatabaseObject(IServiceLocator sl, BaseDataSource dataSource, String objectId, ObjectBlock successBlock, DataLayerErrorBlock errorBlock);
	
	public abstract TaskHandle getDatabaseObject(IServiceLocator sl, BaseDataSource dataSource, BaseDataSourceItem objectId, ObjectBlock successBlock, DataLayerErrorBlock errorBlock);
	
}
