/*
 * Field read configurator that points a field at a value inside a list of sub-objects. The field's
 * internal name is split on a configured separator, and its second part selects the entry whose
 * match key equals that part. The four options come from JSON in the map constructor.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class FieldJsonReadFromSubDictionary implements com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator
{
	public FieldJsonReadFromSubDictionary()
	{
	}

	private String mainContainer;

	private String matchKey;

	private String matchValueSeparator;

	private String valueKey;

	public FieldJsonReadFromSubDictionary(java.util.HashMap json)
	{
		this.mainContainer = com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "mainContainer");
		this.matchKey = com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "matchKey");
		this.matchValueSeparator = com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "matchValueSeparator");
		this.valueKey = com.lorvotor.reportplus.datalayer.JsonUtility.loadString(json, "valueKey");
	}

	public java.util.HashMap configuration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field)
	{
		java.util.HashMap baseCfg = com.lorvotor.reportplus.datalayer.providers.restapi.FieldJsonReadDefaultConfigurator.configurationFromField(field);
		String internalName = field.getInternalName();
		String[] comps = com.lorvotor.controls.NativeStringUtility.split(internalName, this.matchValueSeparator);
		// Without the separator in the name, the default key is returned unchanged. Only the
		// second component is used; any further components are ignored.
		if (comps.length > 1)
		{
			String matchValue = comps[1];
			// For example, mainContainer "attributes", matchKey "name", separator ":", valueKey
			// "value" and internal name "attr:color" give the key
			// "/attributes/[?(@.name=='color')]/value".
			baseCfg.put("key", "/" + this.mainContainer + "/[?(@." + this.matchKey + "=='" + matchValue + "')]/" + this.valueKey);
		}

		return baseCfg;
	}

	public com.lorvotor.reportplus.datalayer.providers.restapi.IFieldJsonReadConfigurator create(java.util.HashMap json)
	{
		return new com.lorvotor.reportplus.datalayer.providers.restapi.FieldJsonReadFromSubDictionary(json);
	}
}
