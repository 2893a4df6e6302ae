/*
 * Tabular data service request for internal ad hoc use: one constructor builds it from its parts,
 * passing null as the superclass's last argument, and the other copies an existing request with a
 * new data spec.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;

import java.util.ArrayList;

public class InternalAdHocTabularDataServiceRequest extends TabularDataServiceRequest
{

	public InternalAdHocTabularDataServiceRequest(RequestContext ctx, String widgetIdentifier, BaseDataSource ds, TabularDataSpec spec, ITableDataProvider dataStoreProvider, RequestCacheSettings cacheConfig, ArrayList<Field> bindingFieldList)
	{
		super(ctx, widgetIdentifier, ds, spec, dataStoreProvider, cacheConfig, bindingFieldList, null);
	}

	// copies an existing request with a different data spec
	public InternalAdHocTabularDataServiceRequest(TabularDataServiceRequest request, TabularDataSpec dataSpec)
	{
		super(request, dataSpec);
		// Set after the copy, so the new request never prefers a dataset, whatever the source
		// request had.
		this.setIsDatasetPreferred(false);
	}
}
