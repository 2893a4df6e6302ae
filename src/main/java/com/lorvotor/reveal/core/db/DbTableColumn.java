/*
 * Holds the metadata of one database column: its name, display name, dashboard data type and
 * description. Each setter stores the value and returns it, so an assignment can be used inline.
 */
package com.lorvotor.reveal.core.db;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;

public class DbTableColumn {
	
	private String _name;
	public String setName(String value) {
		return _name = value;
	}
	public String getName() {
		return _name;
	}
	
	private String _displayName;
	public String setDisplayName(String value) {
		return _displayName = value;
	}
	public String getDisplayName() {
		return _displayName;
	}
	
	
	/**
	 * Starts at the enum's __DEFAULT value, so a column whose type was never set still reports a
	 * non-null type.
	 */
	private DashboardDataType _dataType = DashboardDataType.__DEFAULT;
	public DashboardDataType setDataType(DashboardDataType value) {
		return _dataType = value;
	}
	public DashboardDataType getDataType() {
		return _dataType;
	}
	
	
	private String _description;
	public String setDescription(String value) {
		return _description = value;
	}
	public String getDescription() {
		return _description;
	}
	
}
