/*
 * A filter on an XMLA field. It adds one XmlaFilterRule and two flags about how selected values
 * are passed to the fields of Filter. The copy constructor used by clone copies the rule through
 * CloneUtils along with both flags. The map constructor and toJson handle only the rule beyond
 * what the superclass covers. So the two flags travel with copies but not through the JSON form.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public  class  XmlaRegularFilter extends Filter implements IDashboardModelObject
{
  private XmlaFilterRule _filterRule;
  
  	/**  
	 *               Represents a filter rule that is tested when the filters are applied. If the rule succeeds, the data should be included into the result 
	*/

  public XmlaFilterRule setFilterRule(XmlaFilterRule value)
  {
  _filterRule = value;
  return value;

  }

  public XmlaFilterRule getFilterRule()
  {
  return _filterRule; 
  }

	// if true then the filter members names are passed by Caption , otherwise by UniqueName

  private boolean _selectedValuesByMemberCaption;
  

  public boolean setSelectedValuesByMemberCaption(boolean value)
  {
  _selectedValuesByMemberCaption = value;
  return value;

  }

  public boolean getSelectedValuesByMemberCaption()
  {
  return _selectedValuesByMemberCaption; 
  }

  /**
   * A plain boolean that stays false unless set, or copied by the copy constructor.
   */
  private boolean _selectedValuesUsesContainsOperator;
  

  public boolean setSelectedValuesUsesContainsOperator(boolean value)
  {
  _selectedValuesUsesContainsOperator = value;
  return value;

  }

  public boolean getSelectedValuesUsesContainsOperator()
  {
  return _selectedValuesUsesContainsOperator; 
  }







public 	XmlaRegularFilter() { } 


public 	XmlaRegularFilter(XmlaRegularFilter other)
{
    super(other);
    
    // The rule goes through CloneUtils.cloneObject and is cast back to XmlaFilterRule; both flags
    // are copied by value.
    setFilterRule((XmlaFilterRule)CloneUtils.cloneObject(other.getFilterRule()));	
    setSelectedValuesByMemberCaption(other.getSelectedValuesByMemberCaption());	
    setSelectedValuesUsesContainsOperator(other.getSelectedValuesUsesContainsOperator());	

}

public XmlaRegularFilter(HashMap json)
{
	super(json);
    // FilterRule is built by XmlaFilterRule.fromJson only when the key exists; otherwise the rule
    // stays null. Both flags keep their default false in any case.
    if (JsonUtility.containsKey(json, "FilterRule")) setFilterRule(XmlaFilterRule.fromJson(NativeDataLayerUtility.getJsonObject(json.get("FilterRule"))));

}

@Override
public  Object clone() 
{
    return new XmlaRegularFilter(this);

}

@Override
public  HashMap toJson()
{

	// The superclass's FilterType and SelectedValues are written by hand rather than through a
	// superclass toJson, followed by the rule's own map.
	HashMap json = new HashMap();
    JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
    JsonUtility.saveObject(json, "FilterType", DashboardEnumSerialization.writeFilterEnumType(getFilterType()));
    JsonUtility.saveContainer(json, "SelectedValues", getSelectedValues());
    JsonUtility.saveJsonObject(json, "FilterRule", getFilterRule());
    return json;
}
}
