/*
 * A model attribute acting as a dimension, with an XMLA dimension type, optional nested hierarchy
 * levels and a nullable date formatting flag. The static helper derives that flag from a dashboard
 * data type.
 */
package com.lorvotor.reveal.core.mdm;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardXmlaDimensionEnumType;

import java.util.ArrayList;

@SuppressWarnings("all")
public class Dimension extends Attribute {

	private DashboardXmlaDimensionEnumType _dimensionType = DashboardXmlaDimensionEnumType.__DEFAULT;
	public DashboardXmlaDimensionEnumType setDimensionType(DashboardXmlaDimensionEnumType value) {
		return _dimensionType = value;
	}
	public DashboardXmlaDimensionEnumType getDimensionType() {
		return _dimensionType;
	}	
	
	/**
	 * Each level is itself a Dimension, so hierarchies can nest; null and an empty list both count
	 * as no hierarchy.
	 */
	private ArrayList<Dimension> _hierarchyLevels;
	public ArrayList<Dimension> setHierarchyLevels(ArrayList<Dimension> value) {
		return _hierarchyLevels = value;
	}
	public ArrayList<Dimension> getHierarchyLevels() {
		return _hierarchyLevels;
	}
	
	
	public boolean getHasHierarchy() {
		return getHierarchyLevels() != null && getHierarchyLevels().size() > 0;
	}
	
	
	/**
	 * Boxed Boolean so that null can mean the type gives no date formatting choice, distinct from
	 * true or false.
	 */
	private Boolean _formatAsDate;
	public Boolean setFormatAsDate(Boolean value) {
		return _formatAsDate = value;
	}
	public Boolean getFormatAsDate() {
		return _formatAsDate;
	}
	
	
	/**
	 * Maps DATE to true, DATE_TIME and TIME to false, and every other type, for example STRING1,
	 * to null; the booleans are boxed through NativeNullableUtility.
	 */
	public static Boolean formatAsDateFromType(DashboardDataType type)
	{
		if (type == DashboardDataType.DATE)
		{
			return NativeNullableUtility.wrapBool(true);
		}
		else if (type == DashboardDataType.DATE_TIME || type == DashboardDataType.TIME)
		{
			return NativeNullableUtility.wrapBool(false);
		}
		else
		{
			return null;
		}
	}
}
