/*
 * Contract for loading a multidimensional model asynchronously: getCube takes a data source and a
 * record, delivers the result through successBlock or a failure through errorBlock, and returns a
 * TaskHandle for the pending work.
 */
package com.lorvotor.reveal.core.mdm;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.IServiceLocator;

public interface IMdmMetadataProvider {
	
	public abstract TaskHandle getCube(IServiceLocator sl, BaseDataSource dataSource, BaseDataSourceItem record, ObjectBlock successBlock, DataLayerErrorBlock errorBlock);
	
}
