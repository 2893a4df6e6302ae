/*
 * Models one hierarchy of an XMLA dimension. It adds origin, description, cardinality, display
 * folder and the All and default member names to the fields it inherits from XmlaDimensionElement.
 * Instances are built from a parsed JSON map by the map constructor or by listFromJson. They are
 * duplicated by the copy constructor that clone uses, and written back to a map by toJson. The map
 * constructor lets the superclass read its keys first and then loads this class's six keys. toJson
 * writes the type tag, every inherited value and then the same six keys, so both places must
 * change together when a field is added.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public  class  XmlaHierarchy extends XmlaDimensionElement implements IDashboardModelObject
{
  /**
   * A plain int, so it is 0 until set; it is read and written under the key Origin with loadInt
   * and saveInt.
   */
  private int _origin;
  
  	/**  
	 *               Type of Hierarchy represented (user defined or system) 
	*/

  public int setOrigin(int value)
  {
  // Each setter in these classes stores the value and returns it unchanged, so a call can be used
  // as an expression.
  _origin = value;
  return value;

  }

  public int getOrigin()
  {
  return _origin; 
  }

  private String _description;
  
  	/**  
	 *               Hierarchy's description 
	*/

  public String setDescription(String value)
  {
  _description = value;
  return value;

  }

  public String getDescription()
  {
  return _description; 
  }

  /**
   * Held as a Number rather than an int so it can be null. It is read with loadOptionalInt and
   * written with saveOptionalInt, unlike the primitive int cardinality of XmlaHierarchyLevel.
   */
  private Number _cardinality;
  
  	/**  
	 *               Size of the set formed by all possible members in the tree 
	*/

  public Number setCardinality(Number value)
  {
  _cardinality = value;
  return value;

  }

  public Number getCardinality()
  {
  return _cardinality; 
  }

  private String _displayFolder;
  
  	/**  
	 *               The display folder name 
	*/

  public String setDisplayFolder(String value)
  {
  _displayFolder = value;
  return value;

  }

  public String getDisplayFolder()
  {
  return _displayFolder; 
  }

  private String _allMember;
  
  	/**  
	 *               Name to be displayed for the All value of the hierarchy 
	*/

  public String setAllMember(String value)
  {
  _allMember = value;
  return value;

  }

  public String getAllMember()
  {
  return _allMember; 
  }

  private String _defaultMember;
  
  	/**  
	 *               The default member for the hierarchy 
	*/

  public String setDefaultMember(String value)
  {
  _defaultMember = value;
  return value;

  }

  public String getDefaultMember()
  {
  return _defaultMember; 
  }





public 	XmlaHierarchy() { } 


public 	XmlaHierarchy(XmlaHierarchy other)
{
    // super(other) copies the inherited fields before the own fields. The own fields are assigned
    // directly, so the copy refers to the same Number and string objects as other.
    super(other);
    
    setOrigin(other.getOrigin());	
    setDescription(other.getDescription());	
    setCardinality(other.getCardinality());	
    setDisplayFolder(other.getDisplayFolder());	
    setAllMember(other.getAllMember());	
    setDefaultMember(other.getDefaultMember());	

}

public XmlaHierarchy(HashMap json)
{
	// The superclass constructor reads its inherited keys from the same map before this class's
	// six keys are loaded.
	super(json);
    setOrigin(JsonUtility.loadInt(json, "Origin"));
    setDescription(JsonUtility.loadString(json, "Description"));
    setCardinality(JsonUtility.loadOptionalInt(json, "Cardinality"));
    setDisplayFolder(JsonUtility.loadString(json, "DisplayFolder"));
    setAllMember(JsonUtility.loadString(json, "AllMember"));
    setDefaultMember(JsonUtility.loadString(json, "DefaultMember"));

}

@Override
public  Object clone() 
{
    // clone goes through the copy constructor rather than Object.clone, so the result is a new
    // XmlaHierarchy built from this one's getters.
    return new XmlaHierarchy(this);

}

@Override
public  HashMap toJson()
{

	// A fresh map is filled instead of calling the superclass toJson, so each inherited value is
	// listed here by hand. An inherited field left out of this list is not serialized.
	HashMap json = new HashMap();
    // The _type entry records the concrete class name as returned by getClassTypeName.
    JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
    JsonUtility.saveObject(json, "UniqueName", getUniqueName());
    JsonUtility.saveObject(json, "Caption", getCaption());
    JsonUtility.saveObject(json, "UserCaption", getUserCaption());
    JsonUtility.saveObject(json, "DimensionUniqueName", getDimensionUniqueName());
    // Enum values are stored through the DashboardEnumSerialization converters rather than as enum
    // objects.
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
    // The own keys come last, and each one matches the key and loader that the map constructor
    // uses for it.
    JsonUtility.saveInt(json, "Origin", getOrigin());
    JsonUtility.saveObject(json, "Description", getDescription());
    JsonUtility.saveOptionalInt(json, "Cardinality", getCardinality());
    JsonUtility.saveObject(json, "DisplayFolder", getDisplayFolder());
    JsonUtility.saveObject(json, "AllMember", getAllMember());
    JsonUtility.saveObject(json, "DefaultMember", getDefaultMember());
    return json;
}

/**
 * Converts each element in order into an XmlaHierarchy. An element that is not a HashMap makes the
 * cast throw ClassCastException, and an empty input list gives an empty result.
 */
public static ArrayList<XmlaHierarchy> listFromJson(ArrayList json) {
    ArrayList<XmlaHierarchy> list = new ArrayList<XmlaHierarchy>();
    for (int i = 0; i < json.size(); i++) {
        list.add(new XmlaHierarchy((HashMap)json.get(i)));
    }
    return list;     
}
}
