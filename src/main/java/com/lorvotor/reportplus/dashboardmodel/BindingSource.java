/*
 * Abstract source for a binding that holds no state of its own. It exists to pick a concrete
 * subclass from a JSON map.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.HashMap;

public abstract class BindingSource implements IJSONSerializable {

	protected BindingSource() {
	}

	protected BindingSource(BindingSource other) {
	}

	protected BindingSource(HashMap json) {
	}

	@Override
	public abstract HashMap toJson() ;

	public static BindingSource fromJson(HashMap json) {
		String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
		if ("FieldBindingSourceType".equals(instanceType)) {
			return new FieldBindingSource(json);
		} else if ("ParameterBindingSourceType".equals(instanceType)) {
			return new ParameterBindingSource(json);
		}
		// Any "_type" other than the field or parameter names, including a missing one, gives null
		// instead of an exception.
		return null;
	}
}
