/*
 * Abstract base for bands, each with a type, a color, an optional numeric value and a shape. It
 * holds the copy and map-loading logic that subclasses reach through their super calls. The static
 * fromJson method picks the concrete class from "_type": "ConditionalFormattingBandType" builds a
 * ConditionalFormattingBand, "GaugeBandType" builds a GaugeBand, and any other or missing tag
 * gives null. Each subclass writes its own toJson.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class BandBase implements IJSONSerializable {

	private DashboardBandType _type = DashboardBandType.__DEFAULT;
	public DashboardBandType setType(DashboardBandType value) {
	    return _type = value;
	}
	public DashboardBandType getType() {
	    return _type;
	}

	private DashboardBandColorType _color = DashboardBandColorType.__DEFAULT;
	public DashboardBandColorType setColor(DashboardBandColorType value) {
	    return _color = value;
	}
	public DashboardBandColorType getColor() {
	    return _color;
	}

	/**
	 * Has no default and stays null until set. The map constructor loads it with
	 * loadOptionalDouble, so a band read from JSON can still have no value.
	 */
	private Number _value;
	public Number setValue(Number value) {
	    return _value = value;
	}
	public Number getValue() {
	    return _value;
	}
	
	private DashboardShapeType _shape = DashboardShapeType.__DEFAULT;
	public DashboardShapeType setShape(DashboardShapeType value) {
	    return _shape = value;
	}
	public DashboardShapeType getShape() {
	    return _shape;
	}

	/**
	 * Replaces the __DEFAULT field initializers with PERCENTAGE, BLUE and NONE, and leaves the
	 * value null.
	 */
	protected BandBase() {
        this.setType(DashboardBandType.PERCENTAGE);
        this.setColor(DashboardBandColorType.BLUE);
		this.setShape(DashboardShapeType.NONE);
	}

	protected BandBase(BandBase other) {
		this.setType(other.getType());
		this.setColor(other.getColor());
		this.setValue(other.getValue());
		this.setShape(other.getShape());
	}

	@SuppressWarnings("rawtypes")
	protected BandBase(HashMap json) {
		this.setType(DashboardEnumDeserialization.readBandType(
			JsonUtility.<String>loadString(json, "Type")));
		this.setColor(DashboardEnumDeserialization.readBandColorType(
			JsonUtility.<String>loadString(json, "Color")));

		this.setValue(JsonUtility.<Double>loadOptionalDouble(json, "Value"));
		this.setShape(DashboardEnumDeserialization.readShapeType(
			JsonUtility.<String>loadString(json, "Shape")));
	}

	@Override
	public abstract HashMap toJson(); 

	public static BandBase fromJson(HashMap json) {
		// A "_type" that is present but is not a String makes this cast throw a
		// ClassCastException.
		String instanceType = json.containsKey("_type") ? (String)json.get("_type") : null;
		if ("ConditionalFormattingBandType".equals(instanceType)) {
			return new ConditionalFormattingBand(json);
		}
		else if ("GaugeBandType".equals(instanceType)) {
			return new GaugeBand(json);
		}
		else {
			// Callers get null for any unrecognized tag and must check for it before use.
			return null;
		}
	}
}
