/*
 * Abstract description of where a visual's data comes from: a data source item, an expiration
 * value, and a set of parameter and URL bindings. fromJson dispatches on "_type" to one of four
 * concrete spec classes, and the protected JSON constructor reads the shared fields. The export
 * helpers forward data, errors or resource content to the data source item. Subclasses declare
 * which query features they support.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.IDataTableResult;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public abstract class DataSpec
    implements IJSONSerializable {
  /**
   * Mutable static default of 1440 used only by the no-argument constructor. The JSON constructor
   * falls back to a literal 1440 instead, so changing this field does not affect loaded specs.
   */
  public static int defaultExpiration = 24 * 60;
  private BaseDataSourceItem _dataSourceItem;
  public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) { _dataSourceItem = value; return value; }
  public BaseDataSourceItem getDataSourceItem() { return _dataSourceItem; }
  private int _expiration;
  public int setExpiration(int value) { _expiration = value; return value; }
  public int getExpiration() { return _expiration; }
  private DataSpecBindings _bindings;
  public DataSpecBindings setBindings(DataSpecBindings value) { _bindings = value; return value; }
  public DataSpecBindings getBindings() { return _bindings; }

  protected DataSpec() {
    setExpiration(defaultExpiration);
    // Bindings always start non-null here, while the data source item stays null until set.
    setBindings(new DataSpecBindings());
  }

  protected DataSpec(DataSpec other) {
    setDataSourceItem((BaseDataSourceItem)CloneUtils.cloneObject(other.getDataSourceItem()));
    setExpiration(other.getExpiration());
    setBindings((DataSpecBindings)CloneUtils.cloneObject(other.getBindings()));
  }

  protected DataSpec(HashMap json) {
    if (JsonUtility.containsKey(json, "DataSourceItem")) {
      setDataSourceItem(BaseDataSourceItem.fromJson(NativeDataLayerUtility.getJsonObject(json.get("DataSourceItem"))));
    }

    setExpiration(JsonUtility.loadInt(json, "Expiration", 24 * 60));
    // Either branch leaves Bindings non-null, so callers can read it after JSON loading without a
    // null check.
    if (JsonUtility.containsKey(json, "Bindings")) {
      setBindings(new DataSpecBindings(NativeDataLayerUtility.getJsonObject(json.get("Bindings"))));
    }
    else {
      setBindings(new DataSpecBindings());
    }
  }

  public abstract HashMap toJson();

  public static DataSpec fromJson(HashMap json) {
    // Returns null when "_type" is missing or is not one of the four recognised strings.
    String instanceType = (json.containsKey("_type"))?(String)json.<String>get("_type"):null;
    if (instanceType == null) {
      return null;
    }

    if (instanceType.equals("ResourceDataSpecType")) {
      return new ResourceDataSpec(json);
    } else if (instanceType.equals("TabularDataSpecType")) {
      return new TabularDataSpec(json);
    } else if (instanceType.equals("TextBoxDataSpecType")) {
      return new TextBoxDataSpec(json);
    } else if (instanceType.equals("XmlaDataSpecType")) {
      return new XmlaDataSpec(json);
    }

    return null;
  }

  /**
   * These three helpers call straight through to the data source item, so one must be set first;
   * the no-argument constructor and JSON without "DataSourceItem" leave it null.
   */
  public void addExportParamsFromData(IDataTableResult data)
  {
    getDataSourceItem().addDataExportParams(data);
  }
  public void addExportParamsFromError(String message)
  {
    getDataSourceItem().addErrorExportParams(message);
  }
  public void addExportParamsFromResource(String base64, HashMap resourceContent)
  {
    getDataSourceItem().addResourceExportParams(base64, resourceContent);
  }
  /**
   * Provides capability to run aggregated numeric queries.
   */
  public abstract boolean getSupportsNumericAggregation();
  /**
   * Provides IDataFilter based queries for selection items, hierarchy items, metadata.
   */
  public abstract boolean getSupportsDataFilters();
  /**
   * Provides capability to run aggregated date queries (per given granularity).
   */
  public abstract boolean getSupportsDateAggregation();
  public abstract boolean getIsTabular();
  public abstract boolean getIsXmla();
}
