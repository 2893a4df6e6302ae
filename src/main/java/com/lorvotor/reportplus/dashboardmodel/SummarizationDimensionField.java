/*
 * Holds the state that row and column dimension fields share: a list of drill-down elements, an
 * optional sort-by field name and a list of expanded items. A field is built empty, copied from
 * another field, or loaded from a JSON map, and the subclass constructors pass through to one of
 * these three.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SummarizationDimensionField extends SummarizationBaseField {
	private ArrayList<String> _drillDownElements;
	public ArrayList<String> setDrillDownElements(ArrayList<String> value) {
		_drillDownElements = value;
		return value;
	}
	public ArrayList<String> getDrillDownElements() {
		return _drillDownElements;
	}
	
	private String _sortByField;
	public String setSortByField(String value) {
		_sortByField = value;
		return value;
	}
	public String getSortByField() {
		return _sortByField;
	}

	/**
	 * Starts as an empty list, not null, so a field built from JSON still has a usable list even
	 * though that path never reads this value.
	 */
	private ArrayList<String> _expandedItems = new ArrayList<String>();
	public ArrayList<String> setExpandedItems(ArrayList<String> value) {
		_expandedItems = value;
		return value;
	}
	public ArrayList<String> getExpandedItems() {
		return _expandedItems;
	}
	/**
	 * The drill-down list is made empty here so that callers such as
	 * SummarizationSpec.getDrillDownPath find a list on a new field.
	 */
	protected SummarizationDimensionField() {
		this.setDrillDownElements(new ArrayList<String>()); 
	}

	protected SummarizationDimensionField(SummarizationDimensionField other) {
		super(other);
		
		
		// Both lists go through CloneListUtils.cloneList with a new ArrayList as the target, so
		// the copy does not share list objects with the source, while the immutable sort-by string
		// is shared.
		this.setDrillDownElements((ArrayList<String>)CloneListUtils.cloneList(other.getDrillDownElements(), new ArrayList<String>()));
		this.setSortByField(other.getSortByField());
		this.setExpandedItems((ArrayList<String>)CloneListUtils.cloneList(other.getExpandedItems(), new ArrayList<String>()));
	}
	protected SummarizationDimensionField(HashMap json) {
		super(json);
		
		
		// Only DrillDownElements and SortByField come from the JSON map, so ExpandedItems keeps
		// the empty list from its field initializer.
		this.setDrillDownElements(JsonUtility.loadStringList(json, "DrillDownElements"));
		this.setSortByField(JsonUtility.loadString(json, "SortByField"));
		
	}
}
