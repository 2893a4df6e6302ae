/*
 * Holds the item-type and group identifiers used for Salesforce data source items. It also reads
 * and writes report markers in an item's property bag. setReportId and getReportId share the
 * report id property, and isReport reads a separate boolean property.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforce;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class SalesForceProviderModel {
	
	public static String salesForceEntityItemType = EngineConstants.entityItemType;
	public static String salesForceAllEntityItemType = "TYPE-ALL-ENTITY";
	public static String salesForceReportItemType = "TYPE-REPORT-ENTITY";
	public static String salesForceEntitiesGroupId = EngineConstants.entitiesGroupId;
	public static String salesForceAllEntitiesGroupId = "GROUP-ALL-ENTITIES";
	public static String salesForceAllReportsGroupId = "GROUP-ALL-REPORTS";
	
	
	
	public static void setReportId(String reportId, BaseDataSourceItem dataSourceItem){
		dataSourceItem.getProperties().setObjectValue(EngineConstants.reportIdPropertyName, reportId);
	}
	
	public static String getReportId(BaseDataSourceItem dataSourceItem) {
		// Falls back to the item's own id when no report id property was stored, so an item never
		// passed to setReportId reports its own id.
		return dataSourceItem.getProperties().containsKey(EngineConstants.reportIdPropertyName) ?
			(String)dataSourceItem.getProperties().getObjectValue(EngineConstants.reportIdPropertyName) : dataSourceItem.getId();
	}
	

	public static boolean isReport(BaseDataSourceItem dataSourceItem) {
		// containsKey is tested first, so getBoolValue runs only when the property exists. An item
		// without the property counts as not a report.
		return dataSourceItem.getProperties().containsKey(EngineConstants.isReportPropertyName) && dataSourceItem.getProperties().getBoolValue(EngineConstants.isReportPropertyName);					
	}
}
