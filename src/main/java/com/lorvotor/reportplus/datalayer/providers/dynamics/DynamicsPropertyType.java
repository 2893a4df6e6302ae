package com.lorvotor.reportplus.datalayer.providers.dynamics;

/**
 * Base of the metadata property types.
 */
public class DynamicsPropertyType
{
	public DynamicsPropertyType(String name)
	{
	}
}
