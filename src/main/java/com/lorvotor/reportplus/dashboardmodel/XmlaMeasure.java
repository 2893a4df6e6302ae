/*
 * Models one measure of an XMLA cube: its naming, visibility, calculation expression, formatting,
 * sorting and metadata. Unlike the hierarchy classes it has no superclass, so the copy
 * constructor, the map constructor and toJson each handle every field themselves. Nested objects
 * are copied through CloneUtils and built from sub-maps of the JSON: formatting, conditional
 * formatting, metadata and the property dictionary. getDisplayCaption picks the text to show. It
 * falls back from the user caption to the metadata label and then to the raw caption.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;
import java.util.HashMap;

public  class  XmlaMeasure implements IDashboardModelObject
{
  private boolean _isHidden;
  
  	/**  
	 *               If True, this measure is hidden and should not be displayed 
	*/

  public boolean setIsHidden(boolean value)
  {
  _isHidden = value;
  return value;

  }

  public boolean getIsHidden()
  {
  return _isHidden; 
  }

  private String _uniqueName;
  
  	/**  
	 *               Unique name of the measure (e.g. [Measures].[Reseller Cost]) 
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
	 *               Full Caption of the measure (e.g. Measures.Reseller Cost). Consists of both the display folder and the measure title 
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

  private String _displayFolder;
  
  	/**  
	 *               Display folder that is used to organise the measures 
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

  private String _measureGroupName;
  
  	/**  
	 *               Contains the Name of a MeasureGroup within a Cube to which this Measure is associated. A Measure belongs to only one MeasureGroup. 
	*/

  public String setMeasureGroupName(String value)
  {
  _measureGroupName = value;
  return value;

  }

  public String getMeasureGroupName()
  {
  return _measureGroupName; 
  }

  private String _userCaption;
  
  	/*  
	 *             User defined  caption 
	 *           
	*/

  public String setUserCaption(String value)
  {
  _userCaption = value;
  return value;

  }

  public String getUserCaption()
  {
  return _userCaption; 
  }

  private boolean _isCalculated;
  
  	/**  
	 *               Is this measure a calculated measure 
	*/

  public boolean setIsCalculated(boolean value)
  {
  _isCalculated = value;
  return value;

  }

  public boolean getIsCalculated()
  {
  return _isCalculated; 
  }

  private String _expression;
  
  	/*  
	 *             User defined calculated measure expression 
	 *           
	*/

  public String setExpression(String value)
  {
  _expression = value;
  return value;

  }

  public String getExpression()
  {
  return _expression; 
  }

  private FormattingSpec _formatting;
  
  	/*  
	 *             Specifies the formatting for a Measure 
	 *           
	*/

  public FormattingSpec setFormatting(FormattingSpec value)
  {
  _formatting = value;
  return value;

  }

  public FormattingSpec getFormatting()
  {
  return _formatting; 
  }

  private ConditionalFormattingSpec _conditionalFormatting;
  
  	/*  
	 *             Defines the conditional formatting properties for the measure 
	 *           
	*/

  public ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec value)
  {
  _conditionalFormatting = value;
  return value;

  }

  public ConditionalFormattingSpec getConditionalFormatting()
  {
  return _conditionalFormatting; 
  }

  private String _description;
  
  	/*  
	 *             The description of the measure, if avaliable 
	 *           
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
   * Every constructor overwrites this initial __DEFAULT. The no-arg constructor sets NONE, the
   * copy constructor takes the source's value, and the map constructor uses readSortingType's
   * result.
   */
  private DashboardSortingType _sorting = DashboardSortingType.__DEFAULT;
  
  	/**  
	 *               Sorting direction for this  measure dimension 
	*/

  public DashboardSortingType setSorting(DashboardSortingType value)
  {
  _sorting = value;
  return value;

  }

  public DashboardSortingType getSorting()
  {
  return _sorting; 
  }

  private FieldMetadata _metadata;
  
  	/*  
	 *             Additional metadata for the field as specified by the user 
	 *           
	*/

  public FieldMetadata setMetadata(FieldMetadata value)
  {
  _metadata = value;
  return value;

  }

  public FieldMetadata getMetadata()
  {
  return _metadata; 
  }

  /**
   * Only the no-arg constructor creates an empty dictionary. The copy constructor takes it from
   * cloneDictionary and the map constructor from loadTypedDictionary.
   */
  private NativeTypedDictionary _properties;
  
  	/**  
	 *               Additional custom metadata for that field 
	*/

  public NativeTypedDictionary setProperties(NativeTypedDictionary value)
  {
  _properties = value;
  return value;

  }

  public NativeTypedDictionary getProperties()
  {
  return _properties; 
  }

	// the measure's title as displayed in the axis

  private String _axisTitle;
  

  public String setAxisTitle(String value)
  {
  _axisTitle = value;
  return value;

  }

  public String getAxisTitle()
  {
  return _axisTitle; 
  }






public 	XmlaMeasure() 
{
    // A new measure starts with an empty property dictionary and NONE sorting, so getProperties
    // returns a dictionary rather than null.
    _properties = new NativeTypedDictionary();
    _sorting = DashboardSortingType.NONE;
 
 } 


public 	XmlaMeasure(XmlaMeasure other)
{

    setIsHidden(other.getIsHidden());	
    setUniqueName(other.getUniqueName());	
    setCaption(other.getCaption());	
    setDisplayFolder(other.getDisplayFolder());	
    setMeasureGroupName(other.getMeasureGroupName());	
    setUserCaption(other.getUserCaption());	
    setIsCalculated(other.getIsCalculated());	
    setExpression(other.getExpression());	
    // Formatting, conditional formatting and metadata are passed through CloneUtils.cloneObject,
    // and the properties through cloneDictionary. Strings, flags and the sorting enum are assigned
    // directly.
    setFormatting((FormattingSpec)CloneUtils.cloneObject(other.getFormatting()));
    setConditionalFormatting((ConditionalFormattingSpec)CloneUtils.cloneObject(other.getConditionalFormatting()));	
    setDescription(other.getDescription());	
    setSorting(other.getSorting());	
    setMetadata((FieldMetadata)CloneUtils.cloneObject(other.getMetadata()));
    setProperties(CloneUtils.cloneDictionary(other.getProperties()));	
    setAxisTitle(other.getAxisTitle());	

}

public XmlaMeasure(HashMap json)
{
    // This constructor does not run the no-arg constructor, so the property dictionary comes only
    // from loadTypedDictionary.
    setIsHidden(JsonUtility.loadBool(json, "IsHidden"));
    setUniqueName(JsonUtility.loadString(json, "UniqueName"));
    setCaption(JsonUtility.loadString(json, "Caption"));
    setDisplayFolder(JsonUtility.loadString(json, "DisplayFolder"));
    setMeasureGroupName(JsonUtility.loadString(json, "MeasureGroupName"));
    setUserCaption(JsonUtility.loadString(json, "UserCaption"));
    setIsCalculated(JsonUtility.loadBool(json, "IsCalculated"));
    setExpression(JsonUtility.loadString(json, "Expression"));
    // Formatting, ConditionalFormatting and Metadata are built only when their key is present;
    // otherwise those fields stay null. Formatting uses the static FormattingSpec.fromJson, while
    // the other two use map constructors.
    if (JsonUtility.containsKey(json, "Formatting")) setFormatting(FormattingSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Formatting"))));
    if (JsonUtility.containsKey(json, "ConditionalFormatting")) setConditionalFormatting(new ConditionalFormattingSpec(NativeDataLayerUtility.getJsonObject(json.get("ConditionalFormatting"))));
    setDescription(JsonUtility.loadString(json, "Description"));
    // Sorting is stored as a string and mapped back to the enum by readSortingType.
    setSorting(DashboardEnumDeserialization.readSortingType(JsonUtility.loadString(json, "Sorting")));
    if (JsonUtility.containsKey(json, "Metadata")) setMetadata(new FieldMetadata(NativeDataLayerUtility.getJsonObject(json.get("Metadata"))));
    setProperties(JsonUtility.loadTypedDictionary(json, "Properties"));
    // AxisTitle is set only when the key exists, so a map without it leaves the field null.
    if (JsonUtility.containsKey(json, "AxisTitle")) setAxisTitle(JsonUtility.loadString(json, "AxisTitle"));

}

@Override
public  Object clone() 
{
    return new XmlaMeasure(this);

}

@Override
public  HashMap toJson()
{

	// Writes the same keys that the map constructor reads. The nested specs and metadata go
	// through saveJsonObject and the property dictionary through saveContainer.
	HashMap json = new HashMap();
    JsonUtility.saveBool(json, "IsHidden", getIsHidden());
    JsonUtility.saveObject(json, "UniqueName", getUniqueName());
    JsonUtility.saveObject(json, "Caption", getCaption());
    JsonUtility.saveObject(json, "DisplayFolder", getDisplayFolder());
    JsonUtility.saveObject(json, "MeasureGroupName", getMeasureGroupName());
    JsonUtility.saveObject(json, "UserCaption", getUserCaption());
    JsonUtility.saveBool(json, "IsCalculated", getIsCalculated());
    JsonUtility.saveObject(json, "Expression", getExpression());
    JsonUtility.saveJsonObject(json, "Formatting", getFormatting());
    JsonUtility.saveJsonObject(json, "ConditionalFormatting", getConditionalFormatting());
    JsonUtility.saveObject(json, "Description", getDescription());
    JsonUtility.saveObject(json, "Sorting", DashboardEnumSerialization.writeSortingType(getSorting()));
    JsonUtility.saveJsonObject(json, "Metadata", getMetadata());
    JsonUtility.saveContainer(json, "Properties", getProperties());
    JsonUtility.saveObject(json, "AxisTitle", getAxisTitle());
    return json;
}

/**
 * A static factory that does exactly what the map constructor does.
 */
public static XmlaMeasure fromJson(HashMap json) {

	return new XmlaMeasure(json);

}
/**
 * Each element is cast to HashMap and converted in order; an empty list yields an empty list.
 */
public static ArrayList<XmlaMeasure> listFromJson(ArrayList json) {
    ArrayList<XmlaMeasure> list = new ArrayList<XmlaMeasure>();
    for (int i = 0; i < json.size(); i++) {
        list.add(new XmlaMeasure((HashMap)json.get(i)));
    }
    return list;     
}
/**
 * Returns the first non-blank value among the user caption and the metadata label, otherwise the
 * caption, even when that is blank. For example, a blank user caption with metadata label Cost
 * returns Cost; with no metadata it returns the Caption value.
 */
public 	String getDisplayCaption()
{
    if (!CPStringUtility.isBlank(getUserCaption())) {
        return getUserCaption();
    }
    // The null check is needed because the map constructor leaves metadata null when the Metadata
    // key is absent.
    if (getMetadata() != null && !CPStringUtility.isBlank(getMetadata().getLabel())) {
        return getMetadata().getLabel();
    }
    return getCaption();

} // getDisplayCaption
}
