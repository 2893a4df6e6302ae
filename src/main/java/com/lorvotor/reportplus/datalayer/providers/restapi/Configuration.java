/*
 * Pairs a RestApiConfiguration, built from a hierarchy JSON map, optional custom parameters and an
 * OAuth provider, with the name of a secondary data-source id property and an isXmlaPretender
 * flag. Both constructors always create the configuration object. The flag starts false until it
 * is set.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public class Configuration
{
	public Configuration(String secondaryDataSourceIdProperty, java.util.HashMap hierarchyJson, java.util.HashMap customParams, com.lorvotor.controls.OAuthProvider oAuthProvider)
	{
		this.setHierarchyConfiguration(new com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration(hierarchyJson, customParams, oAuthProvider));
		this.setSecondaryDataSourceIdProperty(secondaryDataSourceIdProperty);
	}

	/**
	 * Delegates with null custom parameters.
	 */
	public Configuration(String secondaryDataSourceIdProperty, java.util.HashMap hierarchyJson, com.lorvotor.controls.OAuthProvider oAuthProvider)
	{
		this(secondaryDataSourceIdProperty, hierarchyJson, null, oAuthProvider);
	}

	/**
	 * True whenever a configuration object is held. Both constructors create one, so this stays
	 * true unless setHierarchyConfiguration(null) is called.
	 */
	public boolean getHasHierarchy()
	{
		return this.getHierarchyConfiguration() != null;
	}

	private com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration _hierarchyConfiguration;
	public com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration setHierarchyConfiguration(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration value)
	{
		this._hierarchyConfiguration = value;
		return value;
	}
	public com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfiguration getHierarchyConfiguration()
	{
		return _hierarchyConfiguration;
	}

	private String _secondaryDataSourceIdProperty;
	public String setSecondaryDataSourceIdProperty(String value)
	{
		this._secondaryDataSourceIdProperty = value;
		return value;
	}
	public String getSecondaryDataSourceIdProperty()
	{
		return _secondaryDataSourceIdProperty;
	}

	private boolean _isXmlaPretender;
	public boolean setIsXmlaPretender(boolean value)
	{
		this._isXmlaPretender = value;
		return value;
	}
	public boolean getIsXmlaPretender()
	{
		return _isXmlaPretender;
	}

}
