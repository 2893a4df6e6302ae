/*
 * A configuration factory whose column config map can depend on the current RestApiExecution as
 * well as on the field.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public interface IFieldJsonReadDynamicConfiguration extends com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory
{
	java.util.HashMap configuration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field, com.lorvotor.reportplus.datalayer.providers.restapi.RestApiExecution execution);
}
