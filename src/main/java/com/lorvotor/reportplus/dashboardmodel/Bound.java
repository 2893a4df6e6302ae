/*
 * A chart bound made of a value type and a number that may be absent. It can be copied, loaded
 * from a JSON map or saved to one, and its enums pass through the dashboard enum reader and
 * writer.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class Bound implements IDashboardModelObject {

	/**
	 * The field starts as __DEFAULT, but the no-argument constructor sets NUMBER_VALUE.
	 */
	private DashboardBoundValueType _valueType = DashboardBoundValueType.__DEFAULT;

	public DashboardBoundValueType setValueType(DashboardBoundValueType value) {
		_valueType = value;
		return value;
	}

	public DashboardBoundValueType getValueType() {
		return _valueType;
	}

	/**
	 * A Number rather than a primitive, so null can mean that no value was set, and it is written
	 * with saveOptionalDouble.
	 */
	private Number _value;

	public Number setValue(Number value) {
		_value = value;
		return value;
	}

	public Number getValue() {
		return _value;
	}

	public Bound() {
		setValueType(DashboardBoundValueType.NUMBER_VALUE);
	}

	public Bound(Bound other) {
		setValueType(other.getValueType());
		setValue(other.getValue());
	}

	public Bound(HashMap json) {
		setValueType(DashboardEnumDeserialization.readBoundValueType(JsonUtility.loadString(json, "ValueType")));
		// An optional loader is used because "Value" may be missing, and the result can therefore
		// be null.
		setValue(JsonUtility.loadOptionalDouble(json, "Value"));
	}

	@Override
	public Object clone() {
		return new Bound(this);
	}

	@Override
	public HashMap toJson() {
		HashMap json = new HashMap();
		JsonUtility.saveObject(json, "ValueType", DashboardEnumSerialization.writeBoundValueType(getValueType()));
		JsonUtility.saveOptionalDouble(json, "Value", getValue());
		return json;
	}

	public static Bound fromJson(HashMap json) {
		return new Bound(json);
	}
}
