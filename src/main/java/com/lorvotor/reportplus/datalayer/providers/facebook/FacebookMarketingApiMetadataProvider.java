package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.FacebookOAuthProvider;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.providers.NativeConnectorsUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.Configuration;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiConfigurableMetadataProvider;

import java.util.HashMap;

/**
 * Lists the user's ad accounts; each becomes a data source keyed by its ad account id and is
 * browsed as multidimensional (XMLA-pretender) data, as the LinkedIn ad accounts are.
 */
public class FacebookMarketingApiMetadataProvider extends RestApiConfigurableMetadataProvider
{
	public FacebookMarketingApiMetadataProvider()
	{
		super(ProviderKeys.facebookProviderKey, createConfiguration());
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
		// The shared Facebook JSON is merged in, as FacebookInsightsProvider does for its requests.
		HashMap cfgJson = NativeJSONUtility.deserialize(NativeConnectorsUtility.loadResource(FacebookMarketingApiMetadataProvider.class, "facebook-adaccounts.json"));
		HashMap commonsJson = NativeJSONUtility.deserialize(NativeConnectorsUtility.loadResource(FacebookMarketingApiMetadataProvider.class, "facebook-commons.json"));
		JsonUtility.merge(cfgJson, commonsJson);
		Configuration configuration = new Configuration(FacebookProviderModel.AD_ACCOUNT_ID_PROPERTY, cfgJson, new FacebookOAuthProvider(null));
		configuration.setIsXmlaPretender(true);
		return configuration;
	}
}
