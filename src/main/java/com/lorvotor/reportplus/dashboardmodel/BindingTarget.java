/*
 * Abstract binding target that carries a global filter id. It also picks one of three concrete
 * target classes from a JSON map's "_type".
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

public abstract class BindingTarget implements IJSONSerializable {

	private String _globalFilterId;

	public String setGlobalFilterId(String value) {
		_globalFilterId = value;
		return value;
	}

	public String getGlobalFilterId() {
		return _globalFilterId;
	}

	protected BindingTarget() {
	}

	/**
	 * Neither this constructor nor the JSON one below sets the global filter id.
	 */
	protected BindingTarget(BindingTarget other) {
	}

	protected BindingTarget(HashMap json) {
	}

	@Override
	public abstract HashMap toJson() ;

	public static BindingTarget fromJson(HashMap json) {
		String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
		if ("DataBasedGlobalFilterBindingTargetType".equals(instanceType)) {
			return new DataBasedGlobalFilterBindingTarget(json);
		} else if ("DateGlobalFilterBindingTargetType".equals(instanceType)) {
			return new DateGlobalFilterBindingTarget(json);
		} else if ("GlobalVariableBindingTargetType".equals(instanceType)) {
			return new GlobalVariableBindingTarget(json);
		}
		// An unknown or missing "_type" returns null, which Binding then stores as its target.
		return null;
	}
}
