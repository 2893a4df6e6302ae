/*
 * Contract for a step that works from the TabularDataServiceRequest alone, with no input dataset.
 * It reports an untyped result object or an error through the given blocks and returns a
 * TaskHandle.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface ITabularRequestTransformation {
	TaskHandle transform(IDataLayerContext context,
			TabularDataServiceRequest request,
			DataLayerObjectSuccessBlock handler, DataLayerErrorBlock errorHandler);

	String getTransformationName();
}
