/*
 * Contract for one asynchronous step that turns a TransformDataset into a result. It reports
 * through the success handler or the error handler and returns a TaskHandle for its work;
 * implementations may call the handler before returning.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;

public interface IDatasetTransformation {
	TaskHandle transform(IDataLayerContext context,
			TabularDataServiceRequest request,
			TransformDataset transformDataset,
			DataLayerTransformDatasetSuccessBlock handler,
			DataLayerErrorBlock errorHandler);

	/**
	 * The shown implementations each return a fixed string equal to their class name.
	 */
	String getTransformationName();
}
