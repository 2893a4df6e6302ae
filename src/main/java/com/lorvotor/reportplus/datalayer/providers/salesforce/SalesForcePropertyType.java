package com.lorvotor.reportplus.datalayer.providers.salesforce;

/**
 * Base of the metadata property types.
 */
public class SalesForcePropertyType
{
	public SalesForcePropertyType(String name)
	{
	}
}
