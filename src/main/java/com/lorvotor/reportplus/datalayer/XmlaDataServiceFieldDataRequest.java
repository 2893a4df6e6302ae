/*
 * Field-level XMLA provider request that extends the widget data request with a dimension element,
 * a search term, a member to expand and a flag for returning selected values. The constructor
 * records only the quick filter request it came from; the other added fields keep their defaults
 * (null, or false for the flag) until callers set them.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;

public class XmlaDataServiceFieldDataRequest extends XmlaDataServiceDataRequest
{
	private XmlaDimensionElement _xmlaElement;

	public XmlaDimensionElement setXmlaElement(XmlaDimensionElement value)
	{
		return this._xmlaElement = value;
	}

	public XmlaDimensionElement getXmlaElement()
	{
		return this._xmlaElement;
	}

	private String _searchTerm;

	public String setSearchTerm(String value)
	{
		return this._searchTerm = value;
	}

	public String getSearchTerm()
	{
		return this._searchTerm;
	}

	private String _uniqueNameToExpand;

	public String setUniqueNameToExpand(String value)
	{
		return this._uniqueNameToExpand = value;
	}

	public String getUniqueNameToExpand()
	{
		return this._uniqueNameToExpand;
	}

	private boolean _returnSelectedValues;

	public boolean setReturnSelectedValues(boolean value)
	{
		return this._returnSelectedValues = value;
	}

	public boolean getReturnSelectedValues()
	{
		return this._returnSelectedValues;
	}

	private QuickFilterDataRequest _originalRequest;

	public QuickFilterDataRequest setOriginalRequest(QuickFilterDataRequest value)
	{
		return this._originalRequest = value;
	}

	public QuickFilterDataRequest getOriginalRequest()
	{
		return this._originalRequest;
	}

	public XmlaDataServiceFieldDataRequest(DashboardContext ctx, String widgetIdentifier, BaseDataSource ds, XmlaDataSpec spec, IXmlaDataProvider provider, RequestCacheSettings cacheConfig, QuickFilterDataRequest originalRequest)
	{
		super(ctx, widgetIdentifier, ds, spec, provider, cacheConfig);
		// Only the original request is stored here; the element, search term and expand name must
		// be set separately.
		this.setOriginalRequest(originalRequest);
	}

}
