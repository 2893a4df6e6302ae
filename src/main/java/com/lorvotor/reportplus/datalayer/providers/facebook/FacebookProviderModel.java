/*
 * Holds the provider settings for Facebook ad data and moves the ad account id between a metadata
 * item, a subsite data source and the subsite identifier. A date filter is always required, and
 * "date_start" is the only field it treats as a date. copyProperties and setupDataSource both
 * write AD_ACCOUNT_ID_PROPERTY into data source properties, and subsiteIdentifier reads that same
 * key back. The static helpers store a pivot-table source-data flag on a data source item's
 * parameters, and FacebookTimeRangesParameter checks that flag when no date filter is present.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.FacebookOAuthProvider;
import com.lorvotor.controls.ProviderBase;
import com.lorvotor.controls.SharePointSubsite;
import com.lorvotor.controls.TokenState;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.IProviderNeedsDataSourceItemOnInstantiation;
import com.lorvotor.reportplus.datalayer.api.ISubsiteProviderModel;
import com.lorvotor.reportplus.datalayer.api.IXmlaPretenderProviderModel;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class FacebookProviderModel extends BaseProviderModel implements IXmlaPretenderProviderModel, ISubsiteProviderModel, IProviderNeedsDataSourceItemOnInstantiation {

	/**
	 * Property key for the ad account id; copyProperties and setupDataSource write it and
	 * subsiteIdentifier reads it, so renaming it would orphan values already stored under the old
	 * key.
	 */
	public static String AD_ACCOUNT_ID_PROPERTY = "adAccountId";
	/**
	 * The single field name isDateField accepts; FacebookTimeRangesParameter also uses it to find
	 * the date filter and to derive its date aggregation field names.
	 */
	public static String DATE_FIELD = "date_start";
	public static String ACTION_ATTRIBUTION_WINDOWS_PARAM = "action_attribution_windows";
	public static String ACTION_REPORT_TIME_PARAM = "action_report_time";
	public static String USE_ACCOUNT_ATTRIBUTION_SETTING_PARAM = "use_account_attribution_setting";
	public static String USE_UNIFIED_ATTRIBUTION_SETTING_PARAM = "use_unified_attribution_setting";
		
	public FacebookProviderModel() {
		super(ProviderKeys.facebookProviderKey);
	}

	@Override
	public boolean getIsDateFilterMandatory() {
		return true;
	}

	@Override
	public CloudProviderType getCloudProviderType() {
		return CloudProviderType.FACEBOOK;
	}

	@Override
	public void copyProperties(MetadataItem fromMetadataItem,
			BaseDataSource toDS) {
		// The cast assumes the stored value is a String; a missing id is copied through as null
		// rather than skipped.
		String adAccountId = (String)fromMetadataItem.getProperties().getObjectValue(FacebookProviderModel.AD_ACCOUNT_ID_PROPERTY);
		toDS.getProperties().setObjectValue(FacebookProviderModel.AD_ACCOUNT_ID_PROPERTY, adAccountId);
		// The metadata item's display name is copied as well, so the new data source carries a
		// readable name next to the id.
		toDS.getProperties().setObjectValue(EngineConstants.displayNamePropertyName, fromMetadataItem.getDisplayName());
	}

	@Override
	public boolean isDateField(String fieldName) {
		// Exact, case-sensitive comparison; a null fieldName throws NullPointerException because
		// equals is called on it.
		return fieldName.equals(FacebookProviderModel.DATE_FIELD);
	}

	@Override
	public void setupDataSource(BaseDataSource subsiteDS,
			SharePointSubsite subsite, ProviderBase provider) {
		// The account id comes from the provider's string form, while the subsite's secondary
		// resource becomes the ad account id that subsiteIdentifier later returns.
		subsiteDS.getProperties().setObjectValue(EngineConstants.accountIdPropertyName, FacebookOAuthProvider.accountId(provider.convertToString()));
		subsiteDS.getProperties().setObjectValue(FacebookProviderModel.AD_ACCOUNT_ID_PROPERTY, subsite.getSecondaryResource());
	}

	@Override
	public String subsiteIdentifier(BaseDataSource ds) {
		// Returns null when setupDataSource or copyProperties has not set the id on this data
		// source.
		return (String)ds.getProperties().getObjectValue(FacebookProviderModel.AD_ACCOUNT_ID_PROPERTY);
	}

	@Override
	public String accountId(TokenState tokenState) {
		return FacebookOAuthProvider.accountId(tokenState);
	}

	@Override
	public String dataSourceSelectorSubtitle(BaseDataSource datasource) {
		return datasource.getDescription();
	}

	@Override
	public boolean getDisableXmlaMeasuresDefaultGroup() {
		return true;
	}

	@Override
	public boolean getAllowsUpdateWidgetWhenChangingDataSource()
	{
		return true;
	}
	
	public static void setPivotTableSourceDataRequestFlag(BaseDataSourceItem dsi, boolean value)
	{
		dsi.getParameters().setBoolValue(EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, value);
	}
	
	public static boolean getPivotTableSourceDataRequestFlag(BaseDataSourceItem dsi)
	{
		// Items that never had the flag set read as false, so they take the normal "maximum"
		// preset path instead of demanding a date filter.
		return dsi.getParameters().getBoolValue(EngineConstants.PIVOT_TABLE_SOURCE_DATA_REQUEST, false);
	}
	
	public static String ENTITY_INSIGHTS = "insights";
	public static String ENTITY_ADS = "ads";
	public static String ENTITY_ADSETS = "adsets";
	public static String ENTITY_CAMPAIGNS = "campaigns";
	
}
