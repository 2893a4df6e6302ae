/*
 * Links a source to a target through a global filter operator and converts that link to and from a
 * JSON map. The source and target are abstract types; their own fromJson methods choose the
 * concrete class from each nested map's "_type".
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

public class Binding implements IDashboardModelObject {

	private BindingSource _source;

	public BindingSource setSource(BindingSource value) {
		_source = value;
		return value;
	}

	public BindingSource getSource() {
		return _source;
	}

	/**
	 * The field starts as __DEFAULT, but the no-argument constructor replaces it with EQUALS, so
	 * only the copy and JSON paths can leave another value.
	 */
	private DashboardGlobalFilterBindingOperatorType _operator = DashboardGlobalFilterBindingOperatorType.__DEFAULT;

	public DashboardGlobalFilterBindingOperatorType setOperator(DashboardGlobalFilterBindingOperatorType value) {
		_operator = value;
		return value;
	}

	public DashboardGlobalFilterBindingOperatorType getOperator() {
		return _operator;
	}

	private BindingTarget _target;

	public BindingTarget setTarget(BindingTarget value) {
		_target = value;
		return value;
	}

	public BindingTarget getTarget() {
		return _target;
	}

	public Binding() {
		setOperator(DashboardGlobalFilterBindingOperatorType.EQUALS);
	}

	public Binding(Binding other) {
		// Source and target are cloned rather than shared, so editing a copy does not change the
		// original, while the operator enum value is simply reused.
		setSource((BindingSource) CloneUtils.cloneObject(other.getSource()));
		setOperator(other.getOperator());
		setTarget((BindingTarget) CloneUtils.cloneObject(other.getTarget()));
	}

	public Binding(HashMap json) {
		// When "Source" is absent the source stays null, and BindingSource.fromJson also returns
		// null for an unrecognised "_type".
		if (JsonUtility.containsKey(json, "Source")) setSource(BindingSource.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Source"))));
		// The operator is always read, even if the key is missing, and the enum reader decides
		// what a missing string maps to.
		setOperator(DashboardEnumDeserialization.readGlobalFilterBindingOperatorType(JsonUtility.loadString(json, "Operator")));
		if (JsonUtility.containsKey(json, "Target")) setTarget(BindingTarget.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Target"))));
	}

	@Override
	public Object clone() {
		return new Binding(this);
	}

	@Override
	public HashMap toJson() {
		HashMap json = new HashMap();
		JsonUtility.saveJsonObject(json, "Source", getSource());
		JsonUtility.saveObject(json, "Operator", DashboardEnumSerialization.writeGlobalFilterBindingOperatorType(getOperator()));
		JsonUtility.saveJsonObject(json, "Target", getTarget());
		return json;
	}

	public static Binding fromJson(HashMap json) {
		return new Binding(json);
	}
}
