package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

///<summary>
///Represents a table associated with the main data spec of a widget, to use the columns of the table in filter conditions and field configuration,
///regardless of whether the columns have been selected as output columns. 
///</summary>
public class AdditionalTable implements IDashboardModelObject
{
    ///<internalonly/>
    private String _alias;
    ///<summary>A value indicating the alias of the table, used to point to the table in data filter and field configuration.
    ///</summary>
    public String setAlias(String value) { return _alias = value; } 
    public String getAlias() { return _alias; }
    
    ///<internalonly/>
    private DataSpec _dataSpec;
    ///<summary>A value indicating the DataSpec object representing the table and any aggregation applied to it.
    ///</summary>
    public DataSpec setDataSpec(DataSpec value) { return _dataSpec = value; } 
    public DataSpec getDataSpec() { return _dataSpec; }
    
    ///<internalonly/>
    private ArrayList<JoinCondition> _joinConditions;
    ///<summary>A collection of Join instances representing the join conditions between the table and other tables within the same data spec (either the main table or other additional tables).
    ///</summary>
    public ArrayList<JoinCondition> setJoinConditions(ArrayList<JoinCondition> value) { return _joinConditions = value; } 
    public ArrayList<JoinCondition> getJoinConditions() { return _joinConditions; }
    

    ///<internalonly/>
    public AdditionalTable()
    {
        // Only JoinConditions gets a default. Alias and DataSpec stay null until set.
        setJoinConditions(new ArrayList<JoinCondition>());
    }
    
    ///<internalonly/>
    public AdditionalTable(AdditionalTable other)
    {
        
            setAlias(other.getAlias());
            // DataSpec goes through CloneUtils.cloneObject instead of being assigned directly from
            // other.
            setDataSpec((DataSpec)CloneUtils.cloneObject(other.getDataSpec()));
            setJoinConditions((ArrayList<JoinCondition>)CloneListUtils.cloneList(other.getJoinConditions(), new ArrayList<JoinCondition>()));
    }
    
    public AdditionalTable(HashMap json)
    {
        
            setAlias(JsonUtility.loadString(json, "Alias"));
            // DataSpec is set only when the key exists, and otherwise stays null. It is built
            // through DataSpec.fromJson, not a constructor.
            if (JsonUtility.containsKey(json, "DataSpec"))
                setDataSpec(DataSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("DataSpec"))));
            
            // Starts from an empty list, so a missing JoinConditions key gives an empty
            // collection, not null.
            setJoinConditions(new ArrayList<JoinCondition>());
            if (JsonUtility.containsKey(json, "JoinConditions"))
            {
                ArrayList jsonJoinConditions = NativeDataLayerUtility.getJsonList(json, "JoinConditions");
                int jsonListSize = jsonJoinConditions.size();
                // Each entry becomes a new JoinCondition, keeping the stored order.
                for (int i = 0; i < jsonListSize; i++)
                    
                        getJoinConditions().add(new JoinCondition(NativeDataLayerUtility.getJsonObject(jsonJoinConditions.get(i))));
            }
    }
    ///<internalonly/>
    public Object clone()
    {
        return new AdditionalTable(this);
    }
    ///<internalonly/>
    public HashMap toJson()
    {
        // Writes the three keys the json constructor reads back: Alias, DataSpec and
        // JoinConditions.
        HashMap json = new HashMap();
        
        JsonUtility.saveObject(json, "Alias", getAlias());
        JsonUtility.saveJsonObject(json, "DataSpec", getDataSpec());
        JsonUtility.saveContainer(json, "JoinConditions", getJoinConditions());
        
        return json;
    }
    ///<internalonly/>
    public static AdditionalTable fromJson(HashMap json)
    {
        return new AdditionalTable(json);
    }

}
