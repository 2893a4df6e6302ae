/*
 * Request to read data for an XmlaDataSpec through the provider base request. The spec and the
 * metadata are kept alongside the inherited fields.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;

/**
 * Represents the request to read data from a XmlaDataSpec
 */
public class XmlaDataRequest extends ProviderBaseDataRequest
{
	private XmlaDataSpec _dataSpec;

	public XmlaDataSpec setDataSpec(XmlaDataSpec value)
	{
		return this._dataSpec = value;
	}

	public XmlaDataSpec getDataSpec()
	{
		return this._dataSpec;
	}

	/**
	 * Not set by the constructor, so this stays null until a caller assigns it.
	 */
	private XmlaMetadata _metadata;

	public XmlaMetadata setMetadata(XmlaMetadata value)
	{
		return this._metadata = value;
	}

	public XmlaMetadata getMetadata()
	{
		return this._metadata;
	}

	public XmlaDataRequest(RequestContext ctx, String widgetIdentifier, BaseDataSource ds, XmlaDataSpec xmlaDataSpec, RequestCacheSettings cacheConfig)
	{
		// The data source item is read from the spec before anything is stored, so a null spec
		// throws here.
		super(ctx, widgetIdentifier, ds, xmlaDataSpec.getDataSourceItem(), cacheConfig);
		this.setDataSpec(xmlaDataSpec);
	}

}
