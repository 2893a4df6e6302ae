/*
 * Writes one simple filter part of an XML filter: an element typed as a SimpleFilterPart, holding
 * the property name, the operator under its API name, and then the values. Values are kept as
 * strings in the order they were added, and the date flag decides which value element buildValues
 * writes.
 */
package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.SalesForceMarketingCloudXmlBuilder;

import java.util.ArrayList;

class SalesForceMarketingCloudSimpleFilter extends SalesForceMarketingCloudFilter {
	private String _property;
	/**
	 * The constructor always replaces this default with the operator it is given.
	 */
	private SalesForceMarketingCloudSimpleOperator _operator = SalesForceMarketingCloudSimpleOperator.__DEFAULT;
	 
	protected ArrayList _values;	
	private boolean _hasDateValues;
	
	public SalesForceMarketingCloudSimpleFilter(String property, SalesForceMarketingCloudSimpleOperator op){
		this._property = property;
		this._operator = op;
		this._values = new ArrayList();
	}
	
	/**
	 * Returns the value it has just set.
	 */
	public boolean setHasDateValues(boolean value)
	{
		this._hasDateValues = value;
		return value;
	}
	
	public boolean getHasDateValues()
	{
		return this._hasDateValues;
	}
	
	public void addValue(String value) {
		this._values.add(value);
	}
	
	@Override
	public void buildXml(SalesForceMarketingCloudXmlBuilder xml, String elementName) {
		// Children go in a fixed order: Property, SimpleOperator, then the values, all before the
		// element is closed.
		xml.openNode(elementName, "xsi:type=\"ns1:SimpleFilterPart\" xmlns:ns1=\"http://exacttarget.com/wsdl/partnerAPI\"")
			.openNode("Property").addContent(this._property).closeNode("Property")
			.openNode("SimpleOperator").addContent(this.getOperatorName()).closeNode("SimpleOperator");
		this.buildValues(xml);
		xml.closeNode(elementName);
	}
	
	/**
	 * Maps each operator to the name the filter XML expects; IN is upper case, unlike the rest,
	 * and anything unlisted gives null.
	 */
	private String getOperatorName() {
	    switch (this._operator)
        {
	    	case EQUALS:
	    		return "equals";
	    	case NOT_EQUALS:
	    		return "notEquals";
	    	case GREATER_THAN:
	    		return "greaterThan";
	    	case LESS_THAN:
	    		return "lessThan";
			case IS_NOT_NULL:
	    		return "isNotNull";
	    	case IS_NULL:
	    		return "isNull";
	    	case GREATER_THAN_OR_EQUAL:
	    		return "greaterThanOrEqual";
	    	case LESS_THAN_OR_EQUAL:
	    		return "lessThanOrEqual";
	    	case IN:
	    		return "IN";
	    	case LIKE:
	    		return "like";
	    	default:
	    		return null;
        }
	}
	
	/**
	 * Date values use the DateValue element; non-date values use the Value element. Values are written in insertion order;
	 * with no values, no Value element is written.
	 */
	protected void buildValues(SalesForceMarketingCloudXmlBuilder xml) {
	    String valueElementName;
	    if (this.getHasDateValues())
        {
            valueElementName = "DateValue";
        }
        else
        {
            valueElementName = "Value";
        }
	    for (int i = 0; i < this._values.size(); i++)
	    {
	    	xml.openNode(valueElementName).addContent((String)this._values.get(i)).closeNode(valueElementName);
	    }
	}
}
