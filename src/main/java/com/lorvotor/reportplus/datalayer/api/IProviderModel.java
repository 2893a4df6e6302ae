package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

/**
 * @interface
 * @hideconstructor
 * @description
 * Provider model, which backs a data provider.
*/
public interface IProviderModel
{
	/**
	 * Key of the provider this model backs. The other members describe a given data source or item
	 * for display.
	 */
	String getProviderKey();
	/** Returns a simple text block for display as the subtitle for the given data source, in the data source selection area. */
String dataSourceSelectorSubtitle(BaseDataSource ds);
	/** Returns a simple text block for display as the label for the given data source item */
String dataSourceItemFriendlyName(BaseDataSourceItem item);

}
