/*
 * A numeric filter rule that pairs a comparison kind with a threshold value, extending
 * XmlaFilterRule. It is built from a JSON map, written back by toJson and cloned through its copy
 * constructor.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public  class  XmlaNumberFilterRule extends XmlaFilterRule implements IDashboardModelObject
{
  /**
   * Every constructor overwrites this initial __DEFAULT. The no-arg constructor sets NONE, and the
   * copy and map constructors take the value from their source.
   */
  private DashboardNumberRuleType _ruleType = DashboardNumberRuleType.__DEFAULT;
  
  	/*  
	 *             The type of the rule that is perfomed, like greater / less then ... 
	 *           
	*/

  public DashboardNumberRuleType setRuleType(DashboardNumberRuleType value)
  {
  _ruleType = value;
  return value;

  }

  public DashboardNumberRuleType getRuleType()
  {
  return _ruleType; 
  }

  /**
   * A Number so it can be null; the map constructor fills it from loadOptionalDouble, and toJson
   * writes it back with saveOptionalDouble.
   */
  private Number _value;
  
  	/*  
	 *             The number threshold used for rule comparison 
	 *           
	*/

  public Number setValue(Number value)
  {
  _value = value;
  return value;

  }

  public Number getValue()
  {
  return _value; 
  }





public 	XmlaNumberFilterRule() 
{
    _ruleType = DashboardNumberRuleType.NONE;
 
 } 


public 	XmlaNumberFilterRule(XmlaNumberFilterRule other)
{
    super(other);
    
    setRuleType(other.getRuleType());	
    setValue(other.getValue());	

}

public XmlaNumberFilterRule(HashMap json)
{
	super(json);
    // The rule type is stored as a string and turned back into the enum by readNumberRuleType.
    setRuleType(DashboardEnumDeserialization.readNumberRuleType(JsonUtility.loadString(json, "RuleType")));
    setValue(JsonUtility.loadOptionalDouble(json, "Value"));

}

@Override
public  Object clone() 
{
    return new XmlaNumberFilterRule(this);

}

@Override
public  HashMap toJson()
{

	// Builds a new map with only _type, RuleType and Value, without calling the superclass toJson.
	HashMap json = new HashMap();
    JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
    JsonUtility.saveObject(json, "RuleType", DashboardEnumSerialization.writeNumberRuleType(getRuleType()));
    JsonUtility.saveOptionalDouble(json, "Value", getValue());
    return json;
}
}
