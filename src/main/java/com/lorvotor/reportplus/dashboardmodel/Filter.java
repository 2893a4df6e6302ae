package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents an entry which holds information for data filtering.
 */
public abstract class Filter implements IJSONSerializable{
	
	/**
	 * @return Whether only one selected value exists
	 */
	public boolean isSingleValueSelection()
	{
		// Exactly one selected value is required. An empty list, two or more values, or any filter
		// type other than SELECTED_VALUES all give false.
		return getFilterType() == DashboardFilterEnumType.SELECTED_VALUES &&
			   getSelectedValues() != null &&
			   getSelectedValues().size() == 1;
	}
	/**
	 * Represents the data filter type
	 */
	private DashboardFilterEnumType _filterType;
	
	/**
	 * Represents the data filter type
	 * @return The value set
	 */
	public DashboardFilterEnumType setFilterType(DashboardFilterEnumType value) {
		return _filterType = value;
	}
	/**
	 * Represents the data filter type
	 * @see setFilterType
	 * @return The value of the property
	 */
	public DashboardFilterEnumType getFilterType() {
		return _filterType;
	}
	
	/**
	 * Contains the list of filter selected values (if FilterType=SELECTED_VALUES)
	 */
	private ArrayList<FilterValue> _selectedValues;
	
	/**
	 * Contains the list of filter selected values (if FilterType=SELECTED_VALUES)
	 * @return The value set
	 */
	public ArrayList<FilterValue> setSelectedValues(ArrayList<FilterValue> value) {
		return _selectedValues = value;
	}
	/**
	 * Contains the list of filter selected values (if FilterType=SELECTED_VALUES)
	 * @see setSelectedValues
	 * @return The value of the property
	 */
	public ArrayList<FilterValue> getSelectedValues() {
		return _selectedValues;
	}

	protected Filter(){
		_filterType = DashboardFilterEnumType.__DEFAULT;
		
		// The setters below replace the __DEFAULT value, so a new filter starts as ALL_VALUES with
		// an empty selection list that is never null.
		setSelectedValues(new ArrayList<FilterValue>());
		setFilterType(DashboardFilterEnumType.ALL_VALUES);
	}
	
	@SuppressWarnings("unchecked")
	protected Filter(Filter other){
		_filterType = DashboardFilterEnumType.__DEFAULT;
		
		setFilterType(other.getFilterType());
		setSelectedValues(CloneListUtils.cloneList(other.getSelectedValues(), new ArrayList<FilterValue>()));
			
		// Runs last so the ad-hoc flag, which is kept outside the core properties, is copied too.
		copyAdditionalProperties(other);
	}
	
	@SuppressWarnings("unchecked")
	protected Filter(HashMap json){
		_filterType = DashboardFilterEnumType.__DEFAULT;
		
			setFilterType(DashboardEnumDeserialization.readFilterEnumType(JsonUtility.<String>loadString(json, "FilterType")));
	
			// The list is always created first, so JSON without "SelectedValues" gives an empty
			// list rather than null.
			setSelectedValues(new ArrayList<FilterValue>());
			if (JsonUtility.containsKey(json, "SelectedValues")) {
				ArrayList jsonSelectedValues = NativeDataLayerUtility.getJsonList(json, "SelectedValues");
				int jsonListSize = jsonSelectedValues.size();
				for (int i=0 ; i < jsonListSize ;i++) {
					// Entries are added in JSON order, and each one goes through getJsonObject
					// before it becomes a FilterValue.
					getSelectedValues().add(new FilterValue(NativeDataLayerUtility.getJsonObject(jsonSelectedValues.get(i))));
				}
			}
	}

	@SuppressWarnings("unchecked")
	public abstract HashMap toJson();
		

	
	
	/**
	 * Dispatches on "_type". A missing or unrecognized type returns null, so callers must handle
	 * null, and a new Filter subclass needs its own branch here.
	 */
	public static Filter fromJson(HashMap json) {
		String instanceType = json.containsKey("_type") ?  (String) json.get("_type") : null;
		
		if ("DateTimeFilterType".equals(instanceType))
			return new DateTimeFilter(json);
		else if ("NumberFilterType".equals(instanceType))
			return new NumberFilter(json);
		else if ("StringFilterType".equals(instanceType))
			return new StringFilter(json);
		else if ("TimeFilterType".equals(instanceType))
			return new TimeFilter(json);
		else if ("XmlaDateFilterType".equals(instanceType))
			return new XmlaDateFilter(json);
		else if ("XmlaRegularFilterType".equals(instanceType))
			return new XmlaRegularFilter(json);
		
		return null;
	}
	

	
	
	/**
	 * Indicates if this was an ad-hoc filter.
	 */
	private boolean _isAdHocFilter;
	
	/**
	 * Indicates if this was an ad-hoc filter.
	 * @return The value set
	 */
	public boolean setIsAdHocFilter(boolean value) {
		return this._isAdHocFilter = value;
	}
	/**
	 * Indicates if this was an ad-hoc filter.
	 * @return The value of the property
	 */
	public boolean getIsAdHocFilter() {
		return this._isAdHocFilter;
	}
	
	/**
	 * Copies the properties that the copy constructor does not set directly. At present that is
	 * only the ad-hoc flag.
	 */
	private void copyAdditionalProperties(Filter  other){
		
		
		setIsAdHocFilter(other.getIsAdHocFilter());
	
}
	
	/**
	 * @return true if the filter type is SELECTED_VALUES and at least one value is selected
	 */
	public boolean getHasValidSelectedValuesFilter(){
		// Unlike isSingleValueSelection, any non-empty selection counts here, for example two or
		// five values.
		return (getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && getSelectedValues() != null && getSelectedValues().size() > 0);
	}
}
