/*
 * Declares the agent calls: send a request and wait for its response, fetch a request string by
 * job id, and process an agent callback response.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public interface IRevealAgentService
{
	TaskHandle sendRequestAndWaitResponse(IDataLayerContext context, AgentRequest requestMessage, ObjectBlock jobId, DataLayerErrorBlock error);

	String getRequest(String jobId, IDataLayerUserContext context);

	TaskHandle processAgentResponse(AgentCallbackResponse response, IDataLayerUserContext context);

}
