/*
 * Names the four properties of an Excel data source item and adds a descriptor for each to a
 * static list in declaration order. ExcelImportSettings reads these to pick a pivot table first,
 * then a named range, then a sheet.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;

import java.util.ArrayList;

public class ExcelDataSourceItemProperties {
	
	public static ArrayList<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();

	public static String sheet = "Sheet";
	
	static {
		// The local variable shadows the static field, so the qualified reference is what supplies
		// the name string.
		PropertyDescriptor sheet = new PropertyDescriptor();
		sheet.setName(ExcelDataSourceItemProperties.sheet);
		sheet.setType(PropertyDescriptorType.STRING1);
		descriptors.add(sheet);
	}
	
	public static String range = "Range";
	
	static {
		PropertyDescriptor range = new PropertyDescriptor();
		range.setName(ExcelDataSourceItemProperties.range);
		// Typed OBJECT1 because the value is structured; ExcelImportSettings accepts either an
		// ExcelRange or a HashMap here.
		range.setType(PropertyDescriptorType.OBJECT1);
		descriptors.add(range);
	}
	
	public static String namedRange = "NamedRange";
	
	static {
		PropertyDescriptor namedRange = new PropertyDescriptor();
		namedRange.setName(ExcelDataSourceItemProperties.namedRange);
		namedRange.setType(PropertyDescriptorType.STRING1);
		descriptors.add(namedRange);
	}
	
	public static String pivotTable = "PivotTable";
	
	static {
		PropertyDescriptor pivotTable = new PropertyDescriptor();
		pivotTable.setName(ExcelDataSourceItemProperties.pivotTable);
		pivotTable.setType(PropertyDescriptorType.STRING1);
		descriptors.add(pivotTable);
	}
}
