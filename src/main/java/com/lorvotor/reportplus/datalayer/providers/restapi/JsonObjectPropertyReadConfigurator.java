/*
 * Field read configurator that maps a dotted internal name to a slash path. With the qualified
 * option it first drops the leading name component. The column type comes from the JSON option
 * "columnType" and is the same for every field, not taken from the field.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class JsonObjectPropertyReadConfigurator implements com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator
{
	public JsonObjectPropertyReadConfigurator()
	{
	}

	private boolean qualified;

	private int type;

	public JsonObjectPropertyReadConfigurator(java.util.HashMap json)
	{
		this.qualified = com.lorvotor.reportplus.datalayer.JsonUtility.loadBool(json, "qualified");
		// Defaults to 0 when "columnType" is absent, per the loadInt default argument.
		this.type = com.lorvotor.reportplus.datalayer.JsonUtility.loadInt(json, "columnType", 0);
	}

	public java.util.HashMap configuration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field)
	{
		java.util.HashMap cfg = new java.util.HashMap();
		// Qualified names lose everything up to and including the first dot. For example,
		// "order.customer.name" gives the key "/customer/name" when qualified, and
		// "/order/customer/name" when not.
		String keyCompsStr = this.qualified ? com.lorvotor.controls.CPStringUtility.substring(field.getInternalName(), com.lorvotor.controls.NativeStringUtility.indexOf(field.getInternalName(), ".") + 1) : field.getInternalName();
		cfg.put("key", "/" + com.lorvotor.controls.NativeStringUtility.replace(keyCompsStr, ".", "/"));
		cfg.put("type", this.type);
		return cfg;
	}

	public com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator create(java.util.HashMap json)
	{
		return new com.lorvotor.reportplus.datalayer.providers.restapi.JsonObjectPropertyReadConfigurator(json);
	}
}
