/*
 * Turns a raw id into a URN string using an entity read from JSON, and also serves as the factory
 * that builds such converters from configuration.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.providers.json.ValueConverter;
import com.lorvotor.reportplus.datalayer.providers.restapi.IConfigurationObjectFactory;

import java.util.HashMap;

public class LinkedInUrnValueConverter implements ValueConverter, IConfigurationObjectFactory 
{
	private String entity = null;
	
	public LinkedInUrnValueConverter()
	{
	}
	
	public LinkedInUrnValueConverter(HashMap json)
	{
		this.entity = JsonUtility.loadString(json, "entity");
	}

	public Object convert(Object v)
	{
		// For entity li:share and value 42 the result is urn:li:share:42.
		return "urn:" + this.entity + ":" + v;
	}

	@Override
	public Object create(HashMap json)
	{
		return new LinkedInUrnValueConverter(json);
	}

}
