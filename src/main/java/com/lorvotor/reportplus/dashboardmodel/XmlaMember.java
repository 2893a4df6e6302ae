/*
 * Pairs a member's unique name with its caption and converts it to and from a two-key JSON map.
 * fromJson delegates to the map constructor and clone delegates to the copy constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class  XmlaMember implements IDashboardModelObject
{
  private String _uniqueName;
  
  	/**  
	 *               The Unique name of the member 
	*/

  public String setUniqueName(String value)
  {
  _uniqueName = value;
  return value;

  }

  public String getUniqueName()
  {
  return _uniqueName; 
  }

  private String _caption;
  
  	/**  
	 *               The Caption of the member 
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





public 	XmlaMember() { } 


public 	XmlaMember(XmlaMember other)
{

    setUniqueName(other.getUniqueName());	
    setCaption(other.getCaption());	

}

public XmlaMember(HashMap json)
{
    setUniqueName(JsonUtility.loadString(json, "UniqueName"));
    setCaption(JsonUtility.loadString(json, "Caption"));

}

@Override
public  Object clone() 
{
    return new XmlaMember(this);

}

@Override
public  HashMap toJson()
{

	HashMap json = new HashMap();
    // No _type entry is written; the two keys are exactly the ones the map constructor reads.
    JsonUtility.saveObject(json, "UniqueName", getUniqueName());
    JsonUtility.saveObject(json, "Caption", getCaption());
    return json;
}

public static XmlaMember fromJson(HashMap json) {
	return new XmlaMember(json);

}
}
