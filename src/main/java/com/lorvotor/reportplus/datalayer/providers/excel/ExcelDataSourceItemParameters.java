/*
 * Names the parameters read from an Excel data source item and registers descriptors for two of
 * them in a shared static list. Static blocks run in textual order, so titlesInFirstRow comes
 * first. sheetName gets no descriptor.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptorType;

import java.util.ArrayList;

public class ExcelDataSourceItemParameters {
	
	public static ArrayList<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();

	public static String titlesInFirstRow = "TITLES_IN_FIRST_ROW";
	
	static {
		// The local variable shadows the static field, so the qualified reference is needed to
		// read the name string.
		PropertyDescriptor titlesInFirstRow = new PropertyDescriptor();
		titlesInFirstRow.setName(ExcelDataSourceItemParameters.titlesInFirstRow);
		titlesInFirstRow.setType(PropertyDescriptorType.BOOL);
		// Matches the fallback in ExcelImportSettings when the parameter is absent.
		titlesInFirstRow.setDefaultValue(true);
		descriptors.add(titlesInFirstRow);
	}
	
	public static String biRange = "biRange";
	
	static {
		PropertyDescriptor biRange = new PropertyDescriptor();
		biRange.setName(ExcelDataSourceItemParameters.biRange);
		biRange.setType(PropertyDescriptorType.STRING1);
		descriptors.add(biRange);
	}
	
	// If _range "Sheet name" part is not detectable, point to an arbitrary sheet
	public static String sheetName = "sheetName";
}
