/*
 * One allowed parameter value: a display label and the value string, each setter returning what it
 * stored.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

public class SalesForceParamValidValue
{
	private String _label;
	private String _value;
	
	public String setLabel(String value)
	{
		this._label = value;
		return value;
	}
	
	public String getLabel()
	{
		return this._label;
	}
	
	public String setValue(String value)
	{
		this._value = value;
		return value;
	}
	
	public String getValue()
	{
		return this._value;
	}
}
