/*
 * Contract that turns a REST API field into a column read config map, and creates a configured
 * instance from JSON options.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public interface IFieldJsonReadConfigurator
{
	java.util.HashMap configuration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field);

	com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator create(java.util.HashMap json);
}
