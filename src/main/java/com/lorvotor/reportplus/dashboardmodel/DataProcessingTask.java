/*
 * Holds the shared state of a data processing task: ordered lists of input and output field
 * descriptors plus a typed parameter dictionary. It also turns stored JSON back into a concrete
 * task. fromJson reads the "_type" string and passes the whole map to one of three subclass
 * constructors, and the protected JSON constructor here reads the common fields. The copy
 * constructor builds its lists and dictionary through the clone helpers, and the no-argument
 * constructor starts everything empty. Writing JSON is left to subclasses through the abstract
 * toJson.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DataProcessingTask
    implements IJSONSerializable {
  private ArrayList<DataProcessingInputField> _inputFields;
  /**
   * Each setter returns the value it stored, so a call can be chained or used inline.
   */
  public ArrayList<DataProcessingInputField> setInputFields(ArrayList<DataProcessingInputField> value) { _inputFields = value; return value; }
  public ArrayList<DataProcessingInputField> getInputFields() { return _inputFields; }
  private ArrayList<DataProcessingOutputField> _outputFields;
  public ArrayList<DataProcessingOutputField> setOutputFields(ArrayList<DataProcessingOutputField> value) { _outputFields = value; return value; }
  public ArrayList<DataProcessingOutputField> getOutputFields() { return _outputFields; }
  private NativeTypedDictionary _parameters;
  public NativeTypedDictionary setParameters(NativeTypedDictionary value) { _parameters = value; return value; }
  public NativeTypedDictionary getParameters() { return _parameters; }

  protected DataProcessingTask() {
    setInputFields(new ArrayList<DataProcessingInputField>());
    setOutputFields(new ArrayList<DataProcessingOutputField>());
    setParameters(new NativeTypedDictionary());
  }

  protected DataProcessingTask(DataProcessingTask other) {
    setInputFields(CloneListUtils.<DataProcessingInputField, ArrayList<DataProcessingInputField>>cloneList(other.getInputFields(), new ArrayList<DataProcessingInputField>()));
    setOutputFields(CloneListUtils.<DataProcessingOutputField, ArrayList<DataProcessingOutputField>>cloneList(other.getOutputFields(), new ArrayList<DataProcessingOutputField>()));
    setParameters(CloneUtils.cloneDictionary(other.getParameters()));
  }

  protected DataProcessingTask(HashMap json) {
    // The list is set to empty before the key check, so a JSON object without "InputFields" yields
    // an empty list, never null; entries are appended in their JSON order.
    setInputFields(new ArrayList<DataProcessingInputField>());
    if (JsonUtility.containsKey(json, "InputFields")) {
      ArrayList jsonInputFields = NativeDataLayerUtility.getJsonList(json, "InputFields");

      int jsonListSize = jsonInputFields.size();
      for (int i = 0; i < jsonListSize; i++) {
        getInputFields().add(new DataProcessingInputField(NativeDataLayerUtility.getJsonObject(jsonInputFields.get(i))));
      }
    }

    // Same pattern as the input fields: an absent "OutputFields" key leaves an empty list.
    setOutputFields(new ArrayList<DataProcessingOutputField>());
    if (JsonUtility.containsKey(json, "OutputFields")) {
      ArrayList jsonOutputFields = NativeDataLayerUtility.getJsonList(json, "OutputFields");

      int jsonOutputListSize = jsonOutputFields.size();
      for (int outputIndex = 0; outputIndex < jsonOutputListSize; outputIndex++) {
        getOutputFields().add(new DataProcessingOutputField(NativeDataLayerUtility.getJsonObject(jsonOutputFields.get(outputIndex))));
      }
    }

    setParameters(JsonUtility.loadTypedDictionary(json, "Parameters"));
  }

  public abstract HashMap toJson();

  public static DataProcessingTask fromJson(HashMap json) {
    // A missing "_type" key gives null, and fromJson then returns null; a present value must be a
    // String or the cast throws.
    String instanceType = (json.containsKey("_type"))?(String)json.<String>get("_type"):null;
    if (instanceType == null) {
      return null;
    }

    // Each of the three type strings maps to exactly one subclass, and the match is
    // case-sensitive; any other string falls through to return null, so callers must handle null.
    if (instanceType.equals("AmazonMLDataProcessingTaskType")) {
      return new AmazonMLDataProcessingTask(json);
    } else if (instanceType.equals("AzureMLDataProcessingTaskType")) {
      return new AzureMLDataProcessingTask(json);
    } else if (instanceType.equals("BigQueryMLDataProcessingTaskType")) {
      return new BigQueryMLDataProcessingTask(json);
    }

    return null;
  }

}
