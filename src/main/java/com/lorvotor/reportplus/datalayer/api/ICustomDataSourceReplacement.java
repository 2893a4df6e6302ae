/*
 * Hooks for customizing how a data source item is replaced against a data source and target, and
 * how it is templatized.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

public interface ICustomDataSourceReplacement
{
 void  customReplace( BaseDataSourceItem item,  BaseDataSource ds,  BaseDataSourceItem target);
void  customTemplatization(BaseDataSourceItem item);
}
