/*
 * Default field read configurator: it maps a field to a column config holding a JSON key and an
 * integer type code. The other configurators in this package start from its static helper.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class FieldJsonReadDefaultConfigurator implements com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator
{
	/**
	 * Returns a new map on each call, so callers may overwrite entries. The key is the projection
	 * name if it is non-null, otherwise the internal name. For example, a null projection with
	 * internal name "price" gives key "price".
	 */
	public static java.util.HashMap configurationFromField(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field)
	{
		java.util.HashMap columnConfig = new java.util.HashMap();
		columnConfig.put("key", field.getProjectionName() != null ? field.getProjectionName() : field.getInternalName());
		columnConfig.put("type", com.lorvotor.reportplus.datalayer.providers.json.TabularDataSourceConfig.dashboardDataTypeToInt(field.getType()));
		return columnConfig;
	}

	public java.util.HashMap configuration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field)
	{
		return com.lorvotor.reportplus.datalayer.providers.restapi.FieldJsonReadDefaultConfigurator.configurationFromField(field);
	}

	/**
	 * This configurator reads no JSON options, and create returns null instead of a new instance.
	 */
	public com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator create(java.util.HashMap json)
	{
		return null;
	}
}
