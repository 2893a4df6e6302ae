/*
 * Declares a table data provider that also carries XMLA behaviour. It hands out an
 * IXmlaDimensionsAndMeasures adapter, initializes an XmlaDataSpec, and turns a widget data request
 * into a tabular data spec asynchronously. Field aggregation info and id queries are answered
 * synchronously.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

import java.util.ArrayList;

public interface IXmlaDataServicePretender extends ITableDataProvider
{
	public IXmlaDimensionsAndMeasures xmlaDataServiceAdapter();
	public TaskHandle initializeDataSpec(IDataLayerContext context, RequestContext request, XmlaDataSpec sourceDataSpec, DataLayerSuccessBlock success, DataLayerErrorBlock error);
	public TaskHandle toTabularDataSpec(IDataLayerContext context, WidgetDataRequest dataRequest, boolean useUserFriendlyNames, DataLayerObjectSuccessBlock success, DataLayerErrorBlock error);
	public FieldAggregationInfo getFieldAggregationInfo(BaseDataSourceItem dataSourceItem, String fieldUniqueName);
	/**
	 * Returns a list of fields for the provider request directly rather than through a TaskHandle
	 * and callback.
	 */
	public ArrayList<Field> requiresId(ProviderDataRequest providerDataRequest);
}
