/*
 * Produces the request body text from a BuildUrlContext.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public interface IRequestBodyProducer
{
	String body(com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext context);
}
