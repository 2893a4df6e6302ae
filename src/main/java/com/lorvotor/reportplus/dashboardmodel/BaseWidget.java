/*
 * Builds the shared id and row/column span for every dashboard widget, either from another widget
 * or from a JSON map. The static fromJson method picks the concrete subclass from the map's
 * "_type" entry. Each subclass supplies its own toJson, and getDashboardBindings returns null
 * unless a subclass overrides it.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public abstract class BaseWidget implements IJSONSerializable {

	private String _id;

	public String setId(String value) {
		_id = value;
		return value;
	}

	public String getId() {
		return _id;
	}

	private int _rowSpan;

	public int setRowSpan(int value) {
		_rowSpan = value;
		return value;
	}

	public int getRowSpan() {
		return _rowSpan;
	}

	private int _columnSpan;

	public int setColumnSpan(int value) {
		_columnSpan = value;
		return value;
	}

	public int getColumnSpan() {
		return _columnSpan;
	}

	protected BaseWidget() {
	}

	protected BaseWidget(BaseWidget other) {
		setId(other.getId());
		setRowSpan(other.getRowSpan());
		setColumnSpan(other.getColumnSpan());
	}

	/**
	 * Missing keys are handled by JsonUtility's loaders rather than being checked here.
	 */
	protected BaseWidget(HashMap json) {
		setId(JsonUtility.loadString(json, "Id"));
		setRowSpan(JsonUtility.loadInt(json, "RowSpan"));
		setColumnSpan(JsonUtility.loadInt(json, "ColumnSpan"));
	}

	@Override
	public abstract HashMap toJson() ;

	public static BaseWidget fromJson(HashMap json) {
		// An absent "_type" key becomes null, so it matches neither name below.
		String instanceType = json.containsKey("_type") ? (String) json.get("_type") : null;
		if (CPStringUtility.areStringsEqual(instanceType, "ExternalWidgetType")) {
			return new ExternalWidget(json);
		} else if (CPStringUtility.areStringsEqual(instanceType, "WidgetType")) {
			return new Widget(json);
		}
		// Any "_type" other than "ExternalWidgetType", including a missing one, produces a plain
		// Widget.
		return new Widget(json);
	}

	public DataSpecBindings getDashboardBindings() {
		return null;
	}
}
