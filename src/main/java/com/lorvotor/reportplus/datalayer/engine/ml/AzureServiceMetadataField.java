/*
 * Describes one field, with its name, Swagger type and format, as stored in the metadata's
 * parameter, input and output lists. The map constructor and toJson round-trip it through the keys
 * "Name", "Type" and "Format".
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class AzureServiceMetadataField {

  private String _name;
  public String setName(String value) {
    this._name = value;
    return value;
  }
  public String getName() {
    return _name;
  }

  private String _type;
  public String setType(String value) {
    this._type = value;
    return value;
  }
  public String getType() {
    return _type;
  }

  private String _format;
  public String setFormat(String value) {
    this._format = value;
    return value;
  }
  public String getFormat() {
    return _format;
  }

  /**
   * The client uses this constructor and then sets the name from a property key and the type and
   * format from that property's entries.
   */
  public AzureServiceMetadataField() {
    super();
  }

  public AzureServiceMetadataField(HashMap json) {
    super();

    setName(JsonUtility.loadString(json, "Name"));
    setType(JsonUtility.loadString(json, "Type"));
    setFormat(JsonUtility.loadString(json, "Format"));
  }

  /**
   * All three values are passed to saveObject even when null, unlike the metadata class, which
   * skips null lists.
   */
  public HashMap toJson() {
    HashMap json = new HashMap();

    JsonUtility.saveObject(json, "Name", this.getName());
    JsonUtility.saveObject(json, "Type", this.getType());
    JsonUtility.saveObject(json, "Format", this.getFormat());

    return json;
  }
}
