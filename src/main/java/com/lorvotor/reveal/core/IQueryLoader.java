/*
 * Runs the query described by RunQueryParameters using the service locator, reporting through the
 * success or error callback and returning a TaskHandle.
 */
package com.lorvotor.reveal.core;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface IQueryLoader
{
	TaskHandle runDataQuery(
		IServiceLocator serviceLocator,
		RunQueryParameters parameters,
		DataLayerSuccessBlock successCallback,
		DataLayerErrorBlock errorCallback);
}
