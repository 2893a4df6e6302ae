/*
 * Holds an XMLA request's filter item name and its parsed dimension element, both loaded from JSON
 * after the XmlaRequestBase fields.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.XmlaDimensionElement;

import java.util.HashMap;

public class XmlaRequestContext extends XmlaRequestBase {
	
	private String _itemName;
	/**
	* XMLA filter item name.
	*/
	public String setItemName(String value)
	{
		_itemName = value;
		return value;
	}
	
	public String getItemName()
	{
		return _itemName;
	}
	
	private XmlaDimensionElement _item;
	/**
	* XMLA filter item.
	*/
	public XmlaDimensionElement setItem(XmlaDimensionElement value)
	{
			_item = value;
			return value;
	}
	
	public XmlaDimensionElement getItem()
	{
			return _item;
	}
	
	public XmlaRequestContext(HashMap json) 
	{
        super(json);
        setItemName(JsonUtility.loadString(json, "itemName"));
        
        String item_key = "item";
        // The item is parsed only when the key exists; without it, getItem stays null. The raw
        // value goes through getJsonObject before XmlaDimensionElement.fromJson reads it.
        if (json.containsKey(item_key)) 
        {
            setItem(XmlaDimensionElement.fromJson(NativeDataLayerUtility.getJsonObject(json.get(item_key))));
        }
	}
}
