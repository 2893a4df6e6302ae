/*
 * Declares a default URL binding expression per data location and a setter that assigns a URL to a
 * data source item.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public interface IUrlBindingProvider
{
	String getDefaultUrlBindingExpression(DataLocation location);
	void setBindingUrl(BaseDataSourceItem dataSourceItem, String url);
}
