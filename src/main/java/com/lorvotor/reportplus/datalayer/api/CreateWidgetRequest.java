/*
 * Describes a widget to create from a data source item, a tabular data spec, an expiration and a
 * request context. The JSON constructor first reshapes the incoming map in place from its
 * lower-case wire layout to capitalized keys, moving the top-level dataSources entry under
 * Context. It then reads each part that is present. toJson builds the capitalized map and reverses
 * that reshaping before returning it. The resource lookup combines the item with the context's
 * data sources.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.IJSONDeserializable;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.BaseRequestContext;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.IDataLayerDataSourceRequest;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;

import java.util.HashMap;

public class CreateWidgetRequest implements IJSONDeserializable, IDataLayerDataSourceRequest {

  private RequestContext _context;
  private RequestContext setContext(RequestContext value) { return _context = value; }
  public RequestContext getContext() { return _context; }
  
  private BaseDataSourceItem _dataSourceItem;
  public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) { return _dataSourceItem = value; }
  public BaseDataSourceItem getDataSourceItem() { return _dataSourceItem; }
  
  private TabularDataSpec _tabularDataSpec;
  private TabularDataSpec setTabularDataSpec(TabularDataSpec value) { 
    return _tabularDataSpec = value; 
  }
  public TabularDataSpec getTabularDataSpec() { return _tabularDataSpec; }
  
  private int _expiration;
  private int setExpiration(int value) { 
    return _expiration = value; 
  }
  public int getExpiration() { return _expiration; }

  public CreateWidgetRequest(RequestContext context, BaseDataSourceItem dataSourceItem, TabularDataSpec tabularDataSpec, int expiration) {
    setContext(context);
    setDataSourceItem(dataSourceItem);
    setTabularDataSpec(tabularDataSpec);
    setExpiration(expiration);
  }

  @SuppressWarnings("unchecked")
  public CreateWidgetRequest(HashMap json) {
    // Mutates the caller's map. For example, {dataSources: [...], dataSpec: {...}} becomes
    // {Context: {DataSources: [...]}, DataSpec: {...}}.
    json = fromRequestJson(json);
    
    String ctx_key = "Context";
    if (json.containsKey(ctx_key)) {
      // The entry is cast directly to HashMap, so a non-map value here throws ClassCastException.
      setContext(new RequestContext((HashMap) json.get(ctx_key)));
    }

    String dsi_key = "DataSourceItem";
    if (json.containsKey(dsi_key)) {
      setDataSourceItem(BaseDataSourceItem.fromJson((HashMap) json.get(dsi_key)));
    }

    String dspec_key = "DataSpec";
    if (json.containsKey(dspec_key)) {
      setTabularDataSpec(new TabularDataSpec((HashMap) json.get(dspec_key)));
    }
    
    // Read even when absent, so the value for a missing key depends on loadInt.
    setExpiration(JsonUtility.loadInt(json, "Expiration"));
  }
  
  public HashMap toJson() {
    HashMap json = new HashMap();
    
    if (getContext() != null) {
      json.put("Context", getContext().toJson());
    }
    
    if (getDataSourceItem() != null) {
      json.put("DataSourceItem", getDataSourceItem().toJson());
    }

    if (getTabularDataSpec() != null) {
      json.put("DataSpec", getTabularDataSpec().toJson());
    }
    
    // Always written, so an expiration that was never set appears as 0.
    json.put("Expiration", getExpiration());
    
    // Must run after all puts: it lifts Context.DataSources to a top-level dataSources key and
    // lowercases the other keys, giving the layout fromRequestJson expects.
    toRequestJson(json);
    
    return json;
  }

  @SuppressWarnings("unchecked")
  private static HashMap fromRequestJson(HashMap json) {
    // The true flag capitalizes the moved key into Context.DataSources. An existing Context map is
    // reused rather than replaced.
    DTOUtil.move(json, "dataSources", "Context", true);
    DTOUtil.capitalize(json, "dataSourceItem");
    DTOUtil.capitalize(json, "dataSpec");
    DTOUtil.capitalize(json, "expiration");
    
    return json;
  }
  
  @SuppressWarnings("unchecked")
  private static void toRequestJson(HashMap json) {
    // Only the DataSources entry is lifted to the top level, and any other fields stay under
    // Context. For example, {Context: {DataSources: x}} becomes {Context: {}, dataSources: x}.
    DTOUtil.rename(json, new String[] { "Context", "DataSources" }, new String[] { "dataSources" });
    DTOUtil.rename(json, "DataSourceItem", "dataSourceItem");
    DTOUtil.rename(json, "DataSpec", "dataSpec");
    DTOUtil.rename(json, "Expiration", "expiration");
  }

  // IDataLayerDataSourceRequest
  
  public BaseDataSource getResourceOrMainDataSource() {
    // Requires a context to have been set, because its data sources are read without a null check.
    return DashboardModelUtils.getResourceOrMainDataSource(
        this.getDataSourceItem(), this.getContext().getDataSources());
  }
  
  public BaseRequestContext getBaseRequestContext() {
    return this.getContext();
  }
}
