/*
 * Holds the catalog name, cube name, group name and caption of a measure group. clone uses the
 * copy constructor, and toJson writes the four values under keys named after their getters. There
 * is no constructor that reads a map, so instances are filled through the setters or copied from
 * another group.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class  XmlaMeasureGroup implements IDashboardModelObject
{
  private String _catalogName;
  
  	/**  
	 *               Name of the catalog 
	*/

  public String setCatalogName(String value)
  {
  _catalogName = value;
  return value;

  }

  public String getCatalogName()
  {
  return _catalogName; 
  }

  private String _cubeName;
  
  	/**  
	 *               Unique name of the cube 
	*/

  public String setCubeName(String value)
  {
  _cubeName = value;
  return value;

  }

  public String getCubeName()
  {
  return _cubeName; 
  }

  private String _name;
  
  	/**  
	 *               Name of the measure group 
	*/

  public String setName(String value)
  {
  _name = value;
  return value;

  }

  public String getName()
  {
  return _name; 
  }

  private String _caption;
  
  	/**  
	 *               Caption of the measure group 
	*/

  public String setCaption(String value)
  {
  _caption = value;
  return value;

  }

  public String getCaption()
  {
  return _caption; 
  }





public 	XmlaMeasureGroup() { } 


public 	XmlaMeasureGroup(XmlaMeasureGroup other)
{

    // All four fields are strings, which cannot change, so assigning the same references gives the
    // copy values that stay fixed whatever the original later sets.
    setCatalogName(other.getCatalogName());	
    setCubeName(other.getCubeName());	
    setName(other.getName());	
    setCaption(other.getCaption());	

}

@Override
public  Object clone() 
{
    return new XmlaMeasureGroup(this);

}

@Override
public  HashMap toJson()
{

	// Unlike the hierarchy and filter classes, this map gets no _type entry, only the four plain
	// values.
	HashMap json = new HashMap();
    JsonUtility.saveObject(json, "CatalogName", getCatalogName());
    JsonUtility.saveObject(json, "CubeName", getCubeName());
    JsonUtility.saveObject(json, "Name", getName());
    JsonUtility.saveObject(json, "Caption", getCaption());
    return json;
}
}
