/*
 * Processes a RestApiExecution's response by changing the execution in place.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public interface IRestApiResponseProcessor
{
	void process(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution execution);
}
