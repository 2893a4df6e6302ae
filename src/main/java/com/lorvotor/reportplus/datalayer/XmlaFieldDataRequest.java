/*
 * XmlaDataRequest with extra inputs for reading one field's values: a search term, a member to
 * expand, the dimension element and a selected-values flag. All of them are left unset by the
 * constructor.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;

public class XmlaFieldDataRequest extends XmlaDataRequest
{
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

	private XmlaDimensionElement _xmlaElement;

	public XmlaDimensionElement setXmlaElement(XmlaDimensionElement value)
	{
		return this._xmlaElement = value;
	}

	public XmlaDimensionElement getXmlaElement()
	{
		return this._xmlaElement;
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

	public XmlaFieldDataRequest(RequestContext ctx, String widgetIdentifier, BaseDataSource ds, XmlaDataSpec xmlaDataSpec, RequestCacheSettings cacheConfig)
	{
		// Only passes its arguments on; the spec is dereferenced in the parent, so a null spec
		// throws.
		super(ctx, widgetIdentifier, ds, xmlaDataSpec, cacheConfig);
	}

}
