/*
 * Filter that narrows widgets by a time rule, optionally with a custom date range. It can be built
 * empty, copied, or read from JSON. toJson writes the base FilterType and SelectedValues alongside
 * RuleType and CustomTimeRange, so the JSON constructor and its base can read them back.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
* Specifies a filter that can filter widgets by using time rules.
*/
public  class TimeFilter extends  com.lorvotor.reportplus.dashboardmodel.Filter implements IDashboardModelObject {
    private  DashboardTimeRuleType _ruleType = DashboardTimeRuleType.__DEFAULT;
    private  DateRange _customTimeRange;
    public  DashboardTimeRuleType setRuleType(DashboardTimeRuleType value){_ruleType = value; return value;}
    public  DashboardTimeRuleType getRuleType(){return _ruleType;}
    public  DateRange setCustomTimeRange(DateRange value){_customTimeRange = value; return value;}
    public  DateRange getCustomTimeRange(){return _customTimeRange;}
    /**
     * A new filter replaces the __DEFAULT rule value with ALL_TIME and has no custom range.
     */
    public TimeFilter(){
        setRuleType(DashboardTimeRuleType.ALL_TIME);
    }
    public TimeFilter(TimeFilter other){
        super(other);
        setRuleType(other.getRuleType());
        setCustomTimeRange((DateRange)CloneUtils.cloneObject( other.getCustomTimeRange()));
    }
    public TimeFilter(HashMap json){
        super(json);
        setRuleType(DashboardEnumDeserialization.readTimeRuleType(JsonUtility.loadString(json, "RuleType")));
        // CustomTimeRange is only built when its key is present; otherwise it stays null, just as
        // after the no-argument constructor.
        if(JsonUtility.containsKey(json, "CustomTimeRange")){
            setCustomTimeRange(new DateRange(NativeDataLayerUtility.getJsonObject(json.get("CustomTimeRange"))));
        }
    }
    @Override
    public Object clone(){
        return new TimeFilter(this);
    }
    @Override
    public HashMap toJson(){
        HashMap json = new HashMap();
        {
            JsonUtility.saveObject(json, "_type",  JsonUtility.getClassTypeName( this));
            JsonUtility.saveObject(json, "FilterType",  DashboardEnumSerialization.writeFilterEnumType(getFilterType()));
            JsonUtility.saveContainer(json, "SelectedValues",  getSelectedValues());
            JsonUtility.saveObject(json, "RuleType",  DashboardEnumSerialization.writeTimeRuleType(getRuleType()));
            JsonUtility.saveJsonObject(json, "CustomTimeRange",  getCustomTimeRange());
        }
        return json;
    }
}
