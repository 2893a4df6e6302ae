/*
 * Pairs an alias string with an optional data spec, and copies, loads and saves the two values as
 * one unit.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class DataSetItem 
    implements IDashboardModelObject {
  private String _alias;
  public String setAlias(String value) { _alias = value; return value; }
  public String getAlias() { return _alias; }
  private DataSpec _dataSpec;
  public DataSpec setDataSpec(DataSpec value) { _dataSpec = value; return value; }
  public DataSpec getDataSpec() { return _dataSpec; }

  public DataSetItem() {
  }

  public DataSetItem(DataSetItem other) {
    setAlias(other.getAlias());
    setDataSpec((DataSpec)CloneUtils.cloneObject(other.getDataSpec()));
  }

  public DataSetItem(HashMap json) {
    setAlias(JsonUtility.loadString(json, "Alias"));

    // DataSpec stays null when the key is absent, and also when DataSpec.fromJson meets a missing
    // or unrecognised "_type", since that method returns null then.
    if (JsonUtility.containsKey(json, "DataSpec")) {
      setDataSpec(DataSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("DataSpec"))));
    }

  }

  @Override
  public Object clone() {
    return new DataSetItem(this);
  }


  public HashMap toJson() {
    HashMap json = new HashMap();

    JsonUtility.saveObject(json, "Alias", getAlias());
    // No "_type" is written for the item itself, because fromJson constructs a DataSetItem
    // directly.
    JsonUtility.saveJsonObject(json, "DataSpec", getDataSpec());

    return json;
  }

  public static DataSetItem fromJson(HashMap json) {
    return new DataSetItem(json);
  }

}
