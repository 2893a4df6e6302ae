/*
 * Extends the provider data source contract with subsite support. It sets up a data source from a
 * SharePoint subsite and a cloned provider, identifies the subsite, and copies properties onto a
 * new metadata item.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.ProviderBase;
import com.lorvotor.controls.SharePointSubsite;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

public interface ISubsiteProviderModel extends IProviderBaseDataSource
{
	void setupDataSource( BaseDataSource itemDataSource,  SharePointSubsite subsite,  ProviderBase clonedProvider);
	String subsiteIdentifier(BaseDataSource dataSource);
	void copyProperties(MetadataItem newItem,  BaseDataSource oldItem);
}
