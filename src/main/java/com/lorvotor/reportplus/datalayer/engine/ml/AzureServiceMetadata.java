/*
 * Describes a scoring service as the client builds it from a Swagger document: the URL to post to,
 * the names of the input and output wrapper properties, and three lists of field descriptors for
 * global parameters, inputs and outputs. The HashMap constructor and toJson form a round trip
 * through the keys "ExecuteUrl", "GlobalParameters", "InputPropertyName", "InputFields",
 * "OutputPropertyName" and "OutputFields", and each list element is converted by the field class.
 * A null list is left out by toJson, and a missing list key leaves the list null in the
 * constructor, so an absent list stays absent across the round trip.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class AzureServiceMetadata {

  private String _executeUrl;
  /**
   * Returns the value it stores, as every setter in this class does, so the call can be used as an
   * expression.
   */
  public String setExecuteUrl(String value) {
    this._executeUrl = value;
    return value;
  }
  public String getExecuteUrl() {
    return _executeUrl;
  }

  /**
   * Elements are AzureServiceMetadataField objects; toJson casts each element to that class, so
   * any other element type fails there with a ClassCastException.
   */
  private ArrayList _globalParameters;
  public ArrayList setGlobalParameters(ArrayList value) {
    this._globalParameters = value;
    return value;
  }
  public ArrayList getGlobalParameters() {
    return _globalParameters;
  }

  /**
   * Name of the single array property under the Inputs definition, which the client takes from
   * that definition's only property key.
   */
  private String _inputPropertyName;
  public String setInputPropertyName(String value) {
    this._inputPropertyName = value;
    return value;
  }
  public String getInputPropertyName() {
    return _inputPropertyName;
  }

  private ArrayList _inputFields;
  public ArrayList setInputFields(ArrayList value) {
    this._inputFields = value;
    return value;
  }
  public ArrayList getInputFields() {
    return _inputFields;
  }

  /**
   * Output counterpart of the input property name, taken from the only property key under the
   * Results definition.
   */
  private String _outputPropertyName;
  public String setOutputPropertyName(String value) {
    this._outputPropertyName = value;
    return value;
  }
  public String getOutputPropertyName() {
    return _outputPropertyName;
  }

  private ArrayList _outputFields;
  public ArrayList setOutputFields(ArrayList value) {
    this._outputFields = value;
    return value;
  }
  public ArrayList getOutputFields() {
    return _outputFields;
  }

	/**
	 * Used by the client, which fills the object through the setters; until then every field is
	 * null.
	 */
	public AzureServiceMetadata() {
    super();
	}

	public AzureServiceMetadata(HashMap json) {
    super();

    setExecuteUrl(JsonUtility.loadString(json, "ExecuteUrl"));

    // The list is created only when the key is present, so stored metadata without global
    // parameters keeps a null list rather than an empty one.
    if (JsonUtility.containsKey(json, "GlobalParameters")) {
      setGlobalParameters(new ArrayList());
      ArrayList parameters = NativeDataLayerUtility.getJsonList(json, "GlobalParameters");
      for (int i = 0; i < parameters.size(); i++) {
        // Each raw list element is turned into a map by getJsonObject before the field constructor
        // reads its Name, Type and Format.
        AzureServiceMetadataField field = new AzureServiceMetadataField(NativeDataLayerUtility.getJsonObject(parameters.get(i)));
        this.getGlobalParameters().add(field);
      }
    }

    setInputPropertyName(JsonUtility.loadString(json, "InputPropertyName"));

    if (JsonUtility.containsKey(json, "InputFields")) {
      setInputFields(new ArrayList());
      ArrayList inputJsonFields = NativeDataLayerUtility.getJsonList(json, "InputFields");
      for (int i = 0; i < inputJsonFields.size(); i++) {
        AzureServiceMetadataField field = new AzureServiceMetadataField(NativeDataLayerUtility.getJsonObject(inputJsonFields.get(i)));
        this.getInputFields().add(field);
      }
    }

    setOutputPropertyName(JsonUtility.loadString(json, "OutputPropertyName"));

    if (JsonUtility.containsKey(json, "OutputFields")) {
      setOutputFields(new ArrayList());
      ArrayList outputJsonFields = NativeDataLayerUtility.getJsonList(json, "OutputFields");
      for (int i = 0; i < outputJsonFields.size(); i++) {
        AzureServiceMetadataField field = new AzureServiceMetadataField(NativeDataLayerUtility.getJsonObject(outputJsonFields.get(i)));
        this.getOutputFields().add(field);
      }
    }
	}

	/**
	 * The three strings are always passed to saveObject, while each list is written only when it
	 * is non-null, mirroring the containsKey checks in the map constructor.
	 */
	public HashMap toJson() {
		HashMap json = new HashMap();

    JsonUtility.saveObject(json, "ExecuteUrl", this.getExecuteUrl());
    JsonUtility.saveObject(json, "InputPropertyName", this.getInputPropertyName());
    JsonUtility.saveObject(json, "OutputPropertyName", this.getOutputPropertyName());

    if (this.getGlobalParameters() != null) {
      ArrayList jsonParams = new ArrayList();
      for (int i = 0; i < this.getGlobalParameters().size(); i++) {
        AzureServiceMetadataField param = (AzureServiceMetadataField)this.getGlobalParameters().get(i);
        // Each element is serialized through its own toJson, so the stored list holds maps and not
        // field objects.
        jsonParams.add(param.toJson());
      }
      JsonUtility.saveObject(json, "GlobalParameters", jsonParams);
    }

    if (this.getInputFields() != null) {
      ArrayList jsonFields = new ArrayList();
      for (int i = 0; i < this.getInputFields().size(); i++) {
        AzureServiceMetadataField field = (AzureServiceMetadataField)this.getInputFields().get(i);
        jsonFields.add(field.toJson());
      }
      JsonUtility.saveObject(json, "InputFields", jsonFields);
    }

    if (this.getOutputFields() != null) {
      ArrayList jsonOutputFields = new ArrayList();
      for (int i = 0; i < this.getOutputFields().size(); i++) {
        AzureServiceMetadataField field = (AzureServiceMetadataField)this.getOutputFields().get(i);
        jsonOutputFields.add(field.toJson());
      }
      JsonUtility.saveObject(json, "OutputFields", jsonOutputFields);
    }

    return json;
	}
}
