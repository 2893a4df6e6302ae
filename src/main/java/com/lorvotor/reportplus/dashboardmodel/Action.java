/*
 * Holds one dashboard action (target type, title, URL and an ordered list of parameters) and
 * converts it to and from a JSON-style HashMap. The copy constructor, which clone uses, puts the
 * parameters into a new list and also copies the processed title. The processed title is never
 * written by toJson nor read by the JSON constructor, so it survives cloning but not a JSON round
 * trip.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 Represents an action with a target type, a title, a URL and parameters.
 */
public class Action implements IDashboardModelObject {

   /**
    Gets or sets the target type of this action.
    */
   private DashboardActionTargetType _type = DashboardActionTargetType.__DEFAULT;

    /**
     * Each setter returns the value it stores, so a call can be used inside an expression.
     */
    public DashboardActionTargetType setType(DashboardActionTargetType value) {
        _type = value;
        return value;
    }
    public DashboardActionTargetType getType() {
        return _type;
     }

   /**
    Gets or sets the title of the Action.
    */
   private String _title;

    public String setTitle(String value) {
        _title = value;
        return value;
    }
    public String getTitle() {
        return _title;
     }

   /**
    Gets or sets the Url of the Action.
    */
   private String _url;

    public String setUrl(String value) {
        _url = value;
        return value;
    }
    public String getUrl() {
        return _url;
     }

   /**
    Gets or sets the parameters of the Action.
    */
   private ArrayList<ActionParameter> _parameters;

    public ArrayList<ActionParameter> setParameters(ArrayList<ActionParameter> value) {
        _parameters = value;
        return value;
    }
    public ArrayList<ActionParameter> getParameters() {
        return _parameters;
     }

   /**
    * A new action starts with an empty parameter list and OPEN_DASHBOARD, replacing the field's
    * __DEFAULT; title and URL stay null until set.
    */
   public Action() {
      setParameters(new ArrayList<ActionParameter>());
      setType(DashboardActionTargetType.OPEN_DASHBOARD);
   }

   /**
    * Type, title and URL are shared with the source; parameters go into a fresh list, so adding or
    * removing entries on the copy leaves the source's list alone.
    */
   public Action(Action other) {
      setType(other.getType());
      setTitle(other.getTitle());
      setUrl(other.getUrl());
      setParameters((ArrayList<ActionParameter>) CloneListUtils.cloneList(other.getParameters(), new ArrayList<ActionParameter>()));
      // Copies the fields that toJson does not write, which the JSON constructor therefore cannot
      // restore.
      copyAdditionalProperties(other);
   }

   public Action(HashMap json) {
      // The "Type" key holds a string that DashboardEnumDeserialization maps to the enum.
      setType(DashboardEnumDeserialization.readActionTargetType(JsonUtility.<String>loadString(json, "Type")));
      setTitle(JsonUtility.<String>loadString(json, "Title"));
      setUrl(JsonUtility.<String>loadString(json, "Url"));

      // Starting from an empty list means a missing "Parameters" key yields an empty list, never
      // null; entries are then converted one by one in their JSON order.
      setParameters(new ArrayList<ActionParameter>());
      if (JsonUtility.containsKey(json, "Parameters")) {
         ArrayList jsonParameters = NativeDataLayerUtility.getJsonList(json, "Parameters");
         int jsonListSize = jsonParameters.size();
         for (int i = 0; i < jsonListSize; i++){
            getParameters().add(new ActionParameter(NativeDataLayerUtility.getJsonObject(jsonParameters.get(i))));
         }
      }
   }

   @Override
   public Object clone() {
      return new Action(this);
   }

   @Override
   public HashMap toJson() {
      HashMap json = new HashMap();
      // Writes the same keys the JSON constructor reads, with the type converted back to its
      // string form.
      JsonUtility.saveObject(json, "Type", DashboardEnumSerialization.writeActionTargetType(getType()));
      JsonUtility.saveObject(json, "Title", getTitle());
      JsonUtility.saveObject(json, "Url", getUrl());
      JsonUtility.saveContainer(json, "Parameters", getParameters());
      return json;
   }

   public static Action fromJson(HashMap json) {
      return new Action(json);
   }



   /**
    Processed version of the title; copied when cloning but not serialized.
    */
   private String _processedTitle;

    public String setProcessedTitle(String value) {
        _processedTitle = value;
        return value;
    }
    public String getProcessedTitle() {
        return _processedTitle;
     }


   /**
    * Any new field kept out of the JSON has to be copied here, or clone will drop it.
    */
   private void copyAdditionalProperties(Action other) {
      setProcessedTitle(other.getProcessedTitle());
   }
}
