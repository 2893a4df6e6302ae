/*
 * Bundles a data source and one of its items as a request with a resource info context, and
 * converts it to and from a JSON map. Only the data source and item are serialized, under
 * "dataSource" and "dataSourceItem"; the context is never saved, so both constructors create a new
 * empty one.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;

import java.util.HashMap;

/**
 * @mlnotsupported
 */
public class CachedResourceDateRequest implements IJSONDeserializable
{
	private ResourceInfoRequestContext _context;
	public ResourceInfoRequestContext setContext(ResourceInfoRequestContext value)
	{
		_context = value;
		return value;
	}
	public ResourceInfoRequestContext getContext()
	{
		return _context;
	}
	
	private BaseDataSource _dataSource;
	public BaseDataSource setDataSource(BaseDataSource value)
	{
		_dataSource = value;
		return value;
	}
	public BaseDataSource getDataSource()
	{
		return _dataSource;
	}
	
	private BaseDataSourceItem _dataSourceItem;
	public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value)
	{
		_dataSourceItem = value;
		return value;
	}
	public BaseDataSourceItem getDataSourceItem()
	{
		return _dataSourceItem;
	}
	
	public CachedResourceDateRequest(BaseDataSource ds, BaseDataSourceItem dsItem)
	{
		// Each request gets its own new context object rather than sharing one.
		this.setContext(new ResourceInfoRequestContext());
		this.setDataSource(ds);
		this.setDataSourceItem(dsItem);
	}
	
	public CachedResourceDateRequest(HashMap json)
	{
		this.setDataSource(BaseDataSource.fromJson((HashMap)json.get("dataSource")));
		this.setDataSourceItem(BaseDataSourceItem.fromJson((HashMap)json.get("dataSourceItem")));
		this.setContext(new ResourceInfoRequestContext());
	}
	
	public HashMap toJson()
	{
		HashMap d = new HashMap();
		// Both data source and item must be set before calling this, since toJson is called on
		// each directly.
		d.put("dataSource", this.getDataSource().toJson());
		d.put("dataSourceItem", this.getDataSourceItem().toJson());
		return d;
	}
}
