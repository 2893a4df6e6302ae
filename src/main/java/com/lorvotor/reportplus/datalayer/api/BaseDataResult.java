/*
 * Holds the common flags of a data result and converts them to and from a JSON map. The JSON
 * constructor and toJson use the same four keys, so a map from toJson can be fed back into the
 * constructor. The truncation and hierarchy flags are plain booleans. The item type is an enum
 * that passes through a string reader and a string writer helper, one for each direction.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumDeserialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class BaseDataResult {

  private boolean _isDataTruncated;
  public boolean setIsDataTruncated(boolean value) { return _isDataTruncated = value; }
  public boolean getIsDataTruncated() { return _isDataTruncated; }

  /**
   * Starts at __DEFAULT, so results built with the no-argument constructor still have an item
   * type.
   */
  private DashboardDataType _itemType = DashboardDataType.__DEFAULT;

  public DashboardDataType setItemType(DashboardDataType value)
  { return _itemType = value; }
  public DashboardDataType getItemType()
  { return _itemType; }

  private boolean _isHierarchical;

  public boolean setIsHierarchical(boolean value) { return _isHierarchical = value; }
  public boolean getIsHierarchical() { return _isHierarchical; }

  private boolean _isHierarchyLastLevel;

  public boolean setIsHierarchyLastLevel(boolean value) { return _isHierarchyLastLevel = value; }
  public boolean getIsHierarchyLastLevel() { return _isHierarchyLastLevel; }

  public BaseDataResult() {}

  public BaseDataResult(HashMap json) {
    setIsDataTruncated(JsonUtility.loadBool(json, "IsDataTruncated"));
    setIsHierarchical(JsonUtility.loadBool(json, "IsHierarchical"));
    setIsHierarchyLastLevel(JsonUtility.loadBool(json, "IsHierarchyLastLevel"));
    // ItemType is first loaded as a string, and readDataType then maps that string to the enum.
    setItemType(DashboardEnumDeserialization.readDataType(JsonUtility.loadString(json, "ItemType")));
  }

  public HashMap toJson() {
    HashMap json = new HashMap();
    JsonUtility.saveBool(json, "IsDataTruncated", getIsDataTruncated());
    JsonUtility.saveBool(json, "IsHierarchical", getIsHierarchical());
    JsonUtility.saveBool(json, "IsHierarchyLastLevel", getIsHierarchyLastLevel());
    // Stored with saveObject, which takes whatever writeDataType returns for the current type.
    JsonUtility.saveObject(json, "ItemType", DashboardEnumSerialization.writeDataType(getItemType()));
    return json;
  }
}
