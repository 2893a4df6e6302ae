/*
 * Describes LinkedIn as a data source at the model level. It names the entity and property keys
 * shared by the other LinkedIn classes and reports fixed behavior flags: a mandatory date filter,
 * no default XMLA measures group, and widget updates when the data source changes. It also maps
 * between subsites and data sources through the adAccountId property. setupDataSource and
 * copyProperties write that property onto a data source, and subsiteIdentifier reads it back, so
 * all three must use the same key.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.LinkedInOAuthProvider;
import com.lorvotor.controls.ProviderBase;
import com.lorvotor.controls.SharePointSubsite;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.IProviderNeedsDataSourceItemOnInstantiation;
import com.lorvotor.reportplus.datalayer.api.ISubsiteProviderModel;
import com.lorvotor.reportplus.datalayer.api.IXmlaPretenderProviderModel;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class LinkedInProviderModel extends BaseProviderModel implements ISubsiteProviderModel, IXmlaPretenderProviderModel, IProviderNeedsDataSourceItemOnInstantiation
{
	/**
	 * Each data source stores its ad account id under this property key. LinkedInMetadataProvider
	 * also builds its Configuration with this key.
	 */
	public static String AD_ACCOUNT_ID_PROPERTY = "adAccountId";
	public static String DATE_FIELD = "date";

	public static String ENTITY_CAMPAIGN_GROUPS = "campaignGroups";
	public static String ENTITY_CAMPAIGNS = "campaigns";
	public static String ENTITY_CREATIVES = "creatives";
	public static String ENTITY_CONVERSIONS = "conversions";
	public static String ENTITY_COUNTRIES = "countries";
	public static String ENTITY_FUNCTIONS = "functions";
	public static String ENTITY_INDUSTRIES = "industries";
	public static String ENTITY_POSTS = "posts";
	public static String ENTITY_REGIONS = "regions";
	public static String ENTITY_SENIORITIES = "seniorities";
	public static String ENTITY_TITLES = "titles";
	public static String ENTITY_ACCOUNTS = "accounts";

	public LinkedInProviderModel()
	{
		super(ProviderKeys.linkedInProviderKey);
	}

	public CloudProviderType getCloudProviderType()
	{
		return CloudProviderType.LINKED_IN;
	}

	public String accountId(TokenState tokenState)
	{
		return LinkedInOAuthProvider.accountId(tokenState);
	}

	public boolean getIsDateFilterMandatory()
	{
		return true;
	}

	public boolean getDisableXmlaMeasuresDefaultGroup()
	{
		return true;
	}

	public boolean isDateField(String fieldName)
	{
		// This is an exact, case-sensitive match on "date", and a null fieldName throws.
		return fieldName.equals(DATE_FIELD);
	}

	public String dataSourceSelectorSubtitle(BaseDataSource datasource)
	{
		return datasource.getDescription();
	}

	public boolean getAllowsUpdateWidgetWhenChangingDataSource()
	{
		return true;
	}

	public void setupDataSource(BaseDataSource subsiteDS, SharePointSubsite subsite, ProviderBase provider)
	{
		// The account id is derived from the provider's string form, while the ad account id comes
		// from the subsite's secondary resource.
		subsiteDS.getProperties().setObjectValue(EngineConstants.accountIdPropertyName, LinkedInOAuthProvider.accountId(provider.convertToString()));
		subsiteDS.getProperties().setObjectValue(AD_ACCOUNT_ID_PROPERTY, subsite.getSecondaryResource());
	}

	public String subsiteIdentifier(BaseDataSource ds)
	{
		// The String cast relies on setupDataSource and copyProperties having stored a String
		// under this key.
		return (String)ds.getProperties().getObjectValue(AD_ACCOUNT_ID_PROPERTY);
	}

	public void copyProperties(MetadataItem fromMetadataItem, BaseDataSource toDS)
	{
		String adAccountId = (String)fromMetadataItem.getProperties().getObjectValue(AD_ACCOUNT_ID_PROPERTY);
		toDS.getProperties().setObjectValue(AD_ACCOUNT_ID_PROPERTY, adAccountId);
		// The display name is copied along with the ad account id, under the literal key
		// DisplayName.
		toDS.getProperties().setObjectValue("DisplayName", fromMetadataItem.getDisplayName());
	}
}
