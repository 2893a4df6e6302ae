/*
 * Declares ways to run work asynchronously: one call returning nothing, a variant taking an int
 * duration and returning a TaskHandle, a unique task keyed by name and id, and an operation keyed
 * by task id with ObjectBlock callbacks.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface ITaskExecutionService
{
	void executeAsync(DataLayerAsyncBlock asyncBlock, DataLayerErrorBlock errorBlock);
	TaskHandle executeAsync(int duration, DataLayerAsyncBlock asyncBlock, DataLayerErrorBlock errorBlock);
	TaskHandle executeUniqueTask(String taskName, String taskId, DataLayerScheduledAsyncBlock asyncBlock, DataLayerErrorBlock errorBlock);
	TaskHandle execute(String taskId, TEUniqueOperationBlock operationBlock, ObjectBlock successBlock, ObjectBlock errorBlock);
}
