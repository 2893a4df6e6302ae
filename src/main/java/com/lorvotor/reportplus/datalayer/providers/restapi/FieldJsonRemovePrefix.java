/*
 * Field read configurator that shortens the default key by the length of a configured prefix. The
 * prefix is read from the JSON option "prefix".
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class FieldJsonRemovePrefix implements com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator
{
	public FieldJsonRemovePrefix()
	{
	}

	private String prefix;

	public FieldJsonRemovePrefix(java.util.HashMap json)
	{
		this.prefix = com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "prefix");
	}

	public java.util.HashMap configuration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field)
	{
		java.util.HashMap config = com.lorvotor.reportplus.datalayer.providers.restapi.FieldJsonReadDefaultConfigurator.configurationFromField(field);
		// Drops the first prefix.length() characters whatever they are. For example, prefix
		// "fields." and key "fields.name" give "name".
		config.put("key", com.lorvotor.controls.CPStringUtility.substring((String)config.get("key"), this.prefix.length()));
		return config;
	}

	public com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator create(java.util.HashMap json)
	{
		return new com.lorvotor.reportplus.datalayer.providers.restapi.FieldJsonRemovePrefix(json);
	}
}
