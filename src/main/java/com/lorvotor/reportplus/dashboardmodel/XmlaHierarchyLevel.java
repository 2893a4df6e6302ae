/*
 * Models one level of an XMLA hierarchy. It adds the owning hierarchy's unique name, the level
 * number and a member count to the XmlaDimensionElement fields. It follows the hierarchy class's
 * pattern: the map constructor lets the superclass load first and then reads three keys, and clone
 * goes through the copy constructor. toJson writes the type tag, every inherited value and the
 * three own keys, and listFromJson turns a list of maps into levels.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public  class  XmlaHierarchyLevel extends XmlaDimensionElement implements IDashboardModelObject
{
  /**
   * Links the level to its hierarchy by name only; nothing here checks that a hierarchy with this
   * name exists.
   */
  private String _hierarchyUniqueName;
  
  	/**  
	 *               UniqueName of the Hierarchy which the level belongs to 
	*/

  public String setHierarchyUniqueName(String value)
  {
  _hierarchyUniqueName = value;
  return value;

  }

  public String getHierarchyUniqueName()
  {
  return _hierarchyUniqueName; 
  }

  /**
   * A primitive int, so it is 0 until set or loaded through loadInt.
   */
  private int _levelNumber;
  
  	/**  
	 *               Sequential numbering of levels, starting at 0 at the Root level 
	*/

  public int setLevelNumber(int value)
  {
  _levelNumber = value;
  return value;

  }

  public int getLevelNumber()
  {
  return _levelNumber; 
  }

  /**
   * Unlike the Number cardinality of XmlaHierarchy, this is a primitive int and cannot be null; it
   * defaults to 0.
   */
  private int _cardinality;
  
  	/**  
	 *               Number of members in the level 
	*/

  public int setCardinality(int value)
  {
  _cardinality = value;
  return value;

  }

  public int getCardinality()
  {
  return _cardinality; 
  }





public 	XmlaHierarchyLevel() { } 


public 	XmlaHierarchyLevel(XmlaHierarchyLevel other)
{
    // Inherited fields are copied by super(other) before the three own fields are assigned.
    super(other);
    
    setHierarchyUniqueName(other.getHierarchyUniqueName());	
    setLevelNumber(other.getLevelNumber());	
    setCardinality(other.getCardinality());	

}

public XmlaHierarchyLevel(HashMap json)
{
	// The superclass reads its keys from the same map before HierarchyUniqueName, LevelNumber and
	// Cardinality are loaded.
	super(json);
    setHierarchyUniqueName(JsonUtility.loadString(json, "HierarchyUniqueName"));
    setLevelNumber(JsonUtility.loadInt(json, "LevelNumber"));
    setCardinality(JsonUtility.loadInt(json, "Cardinality"));

}

@Override
public  Object clone() 
{
    return new XmlaHierarchyLevel(this);

}

@Override
public  HashMap toJson()
{

	// The superclass toJson is not called, so the inherited keys are repeated here and must be
	// kept in step with XmlaDimensionElement by hand.
	HashMap json = new HashMap();
    JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
    JsonUtility.saveObject(json, "UniqueName", getUniqueName());
    JsonUtility.saveObject(json, "Caption", getCaption());
    JsonUtility.saveObject(json, "UserCaption", getUserCaption());
    JsonUtility.saveObject(json, "DimensionUniqueName", getDimensionUniqueName());
    JsonUtility.saveObject(json, "DimensionType", DashboardEnumSerialization.writeXmlaDimensionEnumType(getDimensionType()));
    JsonUtility.saveStringList(json, "DrillDownElements", getDrillDownElements());
    JsonUtility.saveObject(json, "Sorting", DashboardEnumSerialization.writeSortingType(getSorting()));
    JsonUtility.saveBool(json, "FieldSortingByLabel", getFieldSortingByLabel());
    JsonUtility.saveJsonObject(json, "XmlaFilter", getXmlaFilter());
    JsonUtility.saveInt(json, "FullyExpandedLevels", getFullyExpandedLevels());
    JsonUtility.saveStringList(json, "ExpandedItems", getExpandedItems());
    JsonUtility.saveObject(json, "DateAggregationType", DashboardEnumSerialization.writeDateAggregationType(getDateAggregationType()));
    JsonUtility.saveInt(json, "DateFiscalYearStartMonth", getDateFiscalYearStartMonth());
    JsonUtility.saveBool(json, "NotQueryable", getNotQueryable());
    JsonUtility.saveBool(json, "NotFilterable", getNotFilterable());
    JsonUtility.saveJsonObject(json, "Metadata", getMetadata());
    JsonUtility.saveContainer(json, "DrillDownMembers", getDrillDownMembers());
    JsonUtility.saveContainer(json, "Properties", getProperties());
    // These three keys are the same names that the map constructor reads.
    JsonUtility.saveObject(json, "HierarchyUniqueName", getHierarchyUniqueName());
    JsonUtility.saveInt(json, "LevelNumber", getLevelNumber());
    JsonUtility.saveInt(json, "Cardinality", getCardinality());
    return json;
}

/**
 * Each element must be a HashMap for the cast to succeed; the output keeps the input order.
 */
public static ArrayList<XmlaHierarchyLevel> listFromJson(ArrayList json) {
    ArrayList<XmlaHierarchyLevel> list = new ArrayList<XmlaHierarchyLevel>();
    for (int i = 0; i < json.size(); i++) {
        list.add(new XmlaHierarchyLevel((HashMap)json.get(i)));
    }
    return list;     
}
}
