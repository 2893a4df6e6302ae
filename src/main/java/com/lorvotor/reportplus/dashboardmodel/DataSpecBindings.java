/*
 * Collects the bindings attached to a data spec: an optional URL binding plus an ordered list of
 * Binding objects. Lookups find the first binding for a parameter name or a global filter id.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class DataSpecBindings 
    implements IDashboardModelObject {
  private UrlBinding _urlBinding;
  public UrlBinding setUrlBinding(UrlBinding value) { _urlBinding = value; return value; }
  public UrlBinding getUrlBinding() { return _urlBinding; }
  private ArrayList<Binding> _bindings;
  public ArrayList<Binding> setBindings(ArrayList<Binding> value) { _bindings = value; return value; }
  public ArrayList<Binding> getBindings() { return _bindings; }

  public DataSpecBindings() {
    setBindings(new ArrayList<Binding>());
  }

  public DataSpecBindings(DataSpecBindings other) {
    setUrlBinding((UrlBinding)CloneUtils.cloneObject(other.getUrlBinding()));
    setBindings(CloneListUtils.<Binding, ArrayList<Binding>>cloneList(other.getBindings(), new ArrayList<Binding>()));
  }

  public DataSpecBindings(HashMap json) {
    // UrlBinding stays null when the key is absent, while the Bindings list is always created and
    // is empty when there is no "Bindings" key.
    if (JsonUtility.containsKey(json, "UrlBinding")) {
      setUrlBinding(new UrlBinding(NativeDataLayerUtility.getJsonObject(json.get("UrlBinding"))));
    }

    setBindings(new ArrayList<Binding>());
    if (JsonUtility.containsKey(json, "Bindings")) {
      ArrayList jsonBindings = NativeDataLayerUtility.getJsonList(json, "Bindings");

      int jsonListSize = jsonBindings.size();
      for (int i = 0; i < jsonListSize; i++) {
        getBindings().add(new Binding(NativeDataLayerUtility.getJsonObject(jsonBindings.get(i))));
      }
    }

  }

  @Override
  public Object clone() {
	    return new DataSpecBindings(this);
	  }

  /**
   * No "_type" is written, because fromJson builds this class directly without dispatching.
   */
  public HashMap toJson() {
    HashMap json = new HashMap();

    JsonUtility.saveJsonObject(json, "UrlBinding", getUrlBinding());
    JsonUtility.saveContainer(json, "Bindings", getBindings());

    return json;
  }

  public static DataSpecBindings fromJson(HashMap json) {
    return new DataSpecBindings(json);
  }

  /**
   * Scans in list order and returns the first binding whose source is a ParameterBindingSource
   * with an equal name, or null if none match; bindings with other source types are skipped.
   */
  public Binding getBindingByParameterName(String parameterName)
  {
    Binding retVal = null;
    for (int i=0; i < getBindings().size(); i ++) {
      Binding binding = getBindings().get(i);
      if ((binding.getSource() instanceof ParameterBindingSource) && ((ParameterBindingSource)binding.getSource()).getParameterName().equals(parameterName)) {
        retVal = binding;
        break;
      }
    }
    return retVal;
  }
  public Binding getBindingByFilterId(String filterId)
  {
    Binding retVal = null;
    for (int i=0; i < getBindings().size(); i ++) {
      Binding binding = getBindings().get(i);
      // Every binding reached must have a target with a non-null global filter id, or this call
      // throws. The first match wins, and null means none matched.
      if (binding.getTarget().getGlobalFilterId().equals(filterId)) {
        retVal = binding;
        break;
      }
    }
    return retVal;
  }

}
