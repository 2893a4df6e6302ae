/*
 * Sets up LinkedIn as a configurable REST data provider. Each constructor call builds a
 * Configuration from a bundled accounts JSON resource merged with the shared LinkedIn JSON and
 * custom parameters. The Configuration is keyed by the ad account id property and authenticates
 * through a LinkedIn OAuth provider. The metadata returned by the base class is then marked as
 * multidimensional.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.LinkedInOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.Configuration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfigurableMetadataProvider;

import java.util.HashMap;

public class LinkedInMetadataProvider extends RestApiConfigurableMetadataProvider
{
	public LinkedInMetadataProvider()
	{
		super(ProviderKeys.linkedInProviderKey, createConfiguration());
	}

	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context)
	{
		ProviderMetadata metadata = super.getProviderMetadata(context);
		metadata.setIsMultidimensional(true);
		return metadata;
	}

	private static Configuration createConfiguration()
	{
		String cfgJsonStr = NativeConnectorsUtility.loadResource(LinkedInMetadataProvider.class, "linkedin-accounts.json");
		HashMap cfgJson = NativeJSONUtility.deserialize(cfgJsonStr);
		// The shared LinkedIn JSON is merged into the accounts map in place before the
		// Configuration is built, so the Configuration sees the combined map.
		JsonUtility.merge(cfgJson, LinkedInCommons.getJson());
		Configuration configuration = new Configuration(
				LinkedInProviderModel.AD_ACCOUNT_ID_PROPERTY, 
				cfgJson,
				LinkedInCommons.getCustomParams(),
				new LinkedInOAuthProvider(null));
		// This flag goes together with setIsMultidimensional in getProviderMetadata, and
		// LinkedInProviderModel implements IXmlaPretenderProviderModel.
		configuration.setIsXmlaPretender(true);
		return configuration;
	}
}
