/*
 * Holds the Google Ads provider's static helpers and its data source hooks. copyProperties moves a
 * customer id and a display name from a metadata item onto a data source, and uses
 * formatCustomerId to build the label. The name tests sort query field names by their prefix or
 * exact value. customReplace and customTemplatization form a pair on data source items: the first
 * writes the customer and manager ids from a data source into an item, and the second blanks them
 * so the item holds no account.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.api.BaseProviderModel;
import com.lorvotor.reportplus.datalayer.api.ICustomDataSourceReplacement;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class GoogleAdsProviderModel extends BaseProviderModel implements ICustomDataSourceReplacement
{
	/**
	 * Item-type and group-id pairs for customer, resource and all-resource entries, followed by
	 * two date field names and a property key.
	 */
	public static String googleAdsCustomerItemType = "TYPE-CUSTOMER";
	public static String googleAdsCustomerGroupId = "GROUP-CUSTOMER";
	public static String googleAdsResourceItemType = "TYPE-RESOURCE";
	public static String googleAdsResourceGroupId = "GROUP-RESOURCE";
	public static String googleAdsAllResourceItemType = "TYPE-ALL-RESOURCE";
	public static String googleAdsAllResourceGroupId = "GROUP-ALL-RESOURCE";
	public static String SEGMENTS_DATE = "segments.date";
	public static String CHANGE_DATE = "change_event.change_date_time";
	public static String HAS_DATE_SEGMENT = "hasDateSegment";
	
	public GoogleAdsProviderModel()
	{
		super(ProviderKeys.googleAdsProviderKey);
	}
	
	/**
	 * The subtitle is the data source's display name property, as written by copyProperties; the
	 * cast assumes a String is stored there.
	 */
	public String dataSourceSelectorSubtitle(BaseDataSource datasource)
	{
		return (String)datasource.getProperties().getObjectValue(EngineConstants.displayNamePropertyName);
	}
	
	public static boolean getIsBlendingSupported()
	{
		return false;
	}
	
	/**
	 * With no data source item nothing is copied, not even the display name. Example: display name
	 * Shop and customer id 1234567890 give Shop (123-456-7890); if the display name is the id
	 * itself, it becomes 123-456-7890.
	 */
	public static void copyProperties(MetadataItem fromMetadataItem, BaseDataSource toDS)
	{
		if(fromMetadataItem.getDataSourceItem() == null)
		{
			return;
		}
		
		String customerId = (String) fromMetadataItem.getDataSourceItem().getProperties().getObjectValue(EngineConstants.customerIdPropertyName);
		if(customerId != null)
		{
			toDS.getProperties().setObjectValue(EngineConstants.customerIdPropertyName, customerId);
		}
		
		String displayName = fromMetadataItem.getDisplayName();
		String formattedCustomerId = formatCustomerId(customerId);
		// formatCustomerId returns null only for a null id, so the metadata name is kept as is
		// when no id exists; a non-numeric id such as abc still gives Shop (abc).
		if(formattedCustomerId != null)
		{
			if(customerId.equals(displayName))
				displayName = formattedCustomerId;
			else
				displayName = displayName + " (" + formattedCustomerId + ")";
		}
		
		toDS.getProperties().setObjectValue(EngineConstants.displayNamePropertyName, displayName);
	}
	
	/**
	 * Looks in the data source item first and the data source second, so a key set on the item
	 * wins. containsKey is tested, so a key that is present with a null value still ends the
	 * search at the item.
	 */
	public static Object getPropertyValue(MetadataItem metadataItem, String property)
	{
		if(metadataItem.getDataSourceItem() != null && metadataItem.getDataSourceItem().getProperties().containsKey(property))
		{
			return metadataItem.getDataSourceItem().getProperties().getObjectValue(property);
		}
		
		if(metadataItem.getDataSource() != null && metadataItem.getDataSource().getProperties().containsKey(property))
		{
			return metadataItem.getDataSource().getProperties().getObjectValue(property);
		}
		
		return null;
	}
	
	/**
	 * Only a 10-digit numeric id is reformatted into groups of 3, 3 and 4 digits; any other id
	 * comes back unchanged.
	 */
	public static String formatCustomerId(String customerId)
	{
		if(customerId == null)
			return null;
			
		if(!NativeStringUtility.isNumeric(customerId) || !(customerId.length() == 10))
			return customerId;
			
		// Example: 1234567890 becomes 123-456-7890.
		return NativeStringUtility.substring(customerId, 0, 3) + "-" + NativeStringUtility.substring(customerId, 3, 3) + "-" + NativeStringUtility.substring(customerId, 6, 4);
	}
	
	/**
	 * Exact, case-sensitive match on the dimension's unique name; a null name throws because
	 * equals is called on it.
	 */
	public static boolean isSegmentDimension(String uniqueName)
	{
		return uniqueName.equals("dim:Segments");
	}
	
	public static boolean isSegmentFieldName(String name)
	{
		return NativeStringUtility.startsWith(name, "segments.");
	}
	
	public static boolean isMetricFieldName(String name)
	{
		return NativeStringUtility.startsWith(name, "metrics.");
	}
	
	public static boolean isGoogleAds(String providerKey)
	{
		return (providerKey != null && providerKey.equals(ProviderKeys.googleAdsProviderKey));
	}
	
	/**
	 * Covers the five date-grain segments; a null name throws because equals is called on it.
	 */
	public static boolean isDateSegment(String name)
	{
		return (name.equals("segments.date") || name.equals("segments.week") ||
			name.equals("segments.month") || name.equals("segments.quarter") || name.equals("segments.year"));
	}
	
	/**
	 * The customer id is always overwritten, with null when the data source has none. The manager
	 * id is written only when present, so otherwise the item keeps its earlier manager id.
	 */
	public void customReplace(BaseDataSourceItem originalItem, BaseDataSource dataSource, BaseDataSourceItem optionalNewDataSourceItem)
	{
		originalItem.getProperties().setObjectValue(EngineConstants.customerIdPropertyName, dataSource.getProperties().getObjectValue(EngineConstants.customerIdPropertyName));
		Object managerCustomerId = dataSource.getProperties().getObjectValue(EngineConstants.managerCustomerIdPropertyName);
		if(managerCustomerId != null)
			originalItem.getProperties().setObjectValue(EngineConstants.managerCustomerIdPropertyName, managerCustomerId);
	}
	 
	/**
	 * Reverses customReplace. The customer id is set to an empty string every time, but the
	 * manager id only when its key already exists, so templatizing never adds that key.
	 */
	public void customTemplatization(BaseDataSourceItem item)
	{
		item.getProperties().setObjectValue(EngineConstants.customerIdPropertyName, "");
		if(item.getProperties().containsKey(EngineConstants.managerCustomerIdPropertyName))
			item.getProperties().setObjectValue(EngineConstants.managerCustomerIdPropertyName, "");
	}
}
