/*
 * Contract for building a configuration object from a parsed JSON map.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public interface IConfigurationObjectFactory
{
	Object create(java.util.HashMap json);
}
