package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

///<summary>
///Serves as containers for data of a set of actions triggered on a click of an interactive element. This is used by the widget models to configure
///the triggering mechanism and actions of actions. As a result, the widget chooses whether the actions should be run on a click, long press,
///right click, etc.
///</summary>
public class ActionsModel implements IDashboardModelObject
{
    ///<internalonly/>
    private DashboardActionTriggerType _trigger = DashboardActionTriggerType.__DEFAULT;
    ///<summary>The type of action trigger as defined by a <see cref="LorvotorWPF4.DockManagerDocklet.Dashboard.EnumeratedValues.DashboardActionTriggerType">DashboardActionTriggerType</see>.
    ///</summary>
    public DashboardActionTriggerType setTrigger(DashboardActionTriggerType value) { return _trigger = value; } 
    public DashboardActionTriggerType getTrigger() { return _trigger; }
    
    ///<internalonly/>
    private ArrayList<RPMAction> _actions;
    ///<summary>A collection of <see cref="LorvotorWPF4.DockManagerDocklet.Dashboard.DashboardDataModel.RPMAction">RPMAction</see> instances representing actions to be run on trigger.
    ///</summary>
    public ArrayList<RPMAction> setActions(ArrayList<RPMAction> value) { return _actions = value; } 
    public ArrayList<RPMAction> getActions() { return _actions; }
    

    ///<internalonly/>
    public ActionsModel()
    {
        // Actions starts as an empty list, not null, and the trigger defaults to SELECT_ROW.
        setActions(new ArrayList<RPMAction>());
        setTrigger(DashboardActionTriggerType.SELECT_ROW);
    }
    
    ///<internalonly/>
    public ActionsModel(ActionsModel other)
    {
        
            setTrigger(other.getTrigger());
            // The list goes through CloneListUtils.cloneList with a new ArrayList as its target
            // instead of assigning other's list directly.
            setActions((ArrayList<RPMAction>)CloneListUtils.cloneList(other.getActions(), new ArrayList<RPMAction>()));
    }
    
    public ActionsModel(HashMap json)
    {
        
            // Trigger is read as a string and mapped through the enum reader. The SELECT_ROW
            // default of the no-arg constructor is not applied here.
            setTrigger(DashboardEnumDeserialization.readActionTriggerType(JsonUtility.loadString(json, "Trigger")));
            
            // The list is created before the key check, so a missing Actions key still leaves an
            // empty list rather than null.
            setActions(new ArrayList<RPMAction>());
            if (JsonUtility.containsKey(json, "Actions"))
            {
                ArrayList jsonActions = NativeDataLayerUtility.getJsonList(json, "Actions");
                // Each element is turned into a map and wrapped in a new RPMAction, keeping the
                // stored order.
                int jsonListSize = jsonActions.size();
                for (int i = 0; i < jsonListSize; i++)
                    
                        getActions().add(new RPMAction(NativeDataLayerUtility.getJsonObject(jsonActions.get(i))));
            }
    }
    ///<internalonly/>
    public Object clone()
    {
        return new ActionsModel(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        HashMap json = new HashMap();
        
        JsonUtility.saveObject(json, "Trigger", DashboardEnumSerialization.writeActionTriggerType(getTrigger()));
        // Saved under Actions, the same key the json constructor reads back.
        JsonUtility.saveContainer(json, "Actions", getActions());
        
        return json;
    }
    ///<internalonly/>
    public static ActionsModel fromJson(HashMap json)
    {
        return new ActionsModel(json);
    }

}
