/*
 * Holds one label string, set at construction and replaceable through setLabel, which returns the
 * value it stores.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

public class DynamicsLocLabel 
{
	public String setLabel(String value)
	{
		_label = value;
		return value;
	}
	public String getLabel()
	{
		return _label;
	}
	private String _label;
	
	public DynamicsLocLabel(String locLabel)
	{
		setLabel(locLabel);
	}
}
