/*
 * Holds one filter binding on a dimension: its unique name, the values, an operator type and
 * whether the values refer to unique names. The setters are private, so the constructor fixes
 * everything except the public dimensionUniqueName field.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.reportplus.dashboardmodel.DashboardGlobalFilterBindingOperatorType;

import java.util.ArrayList;

public class DimensionBinding {
	private ArrayList _values;
	private ArrayList setValues(ArrayList value) { _values = value; return value; }
	public ArrayList getValues() { return _values; }
	
	private DashboardGlobalFilterBindingOperatorType _bindingType = DashboardGlobalFilterBindingOperatorType.__DEFAULT;
	private DashboardGlobalFilterBindingOperatorType setBindingType(DashboardGlobalFilterBindingOperatorType value) { _bindingType = value; return value; }
	public DashboardGlobalFilterBindingOperatorType getBindingType() { return _bindingType; }

	public String dimensionUniqueName;
	
	private boolean _isBoundToUniqueName;
	private boolean setIsBoundToUniqueName(boolean value) { _isBoundToUniqueName = value; return value; }
	public boolean getIsBoundToUniqueName() { return _isBoundToUniqueName; }
	
	/**
	 * The type always replaces the __DEFAULT initial value, even when null is passed; the value
	 * list is stored as given.
	 */
	public DimensionBinding(String uniqueName, ArrayList valueList, DashboardGlobalFilterBindingOperatorType type, boolean boundToUniqueName) {
		dimensionUniqueName = uniqueName;
		setValues(valueList);
		setBindingType(type);
		setIsBoundToUniqueName(boundToUniqueName);		
	}
}
