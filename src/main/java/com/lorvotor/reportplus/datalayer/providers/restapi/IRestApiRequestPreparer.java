/*
 * Prepares a RestApiExecution before its request is sent, by changing it in place.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public interface IRestApiRequestPreparer
{
	void prepare(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution execution);
}
