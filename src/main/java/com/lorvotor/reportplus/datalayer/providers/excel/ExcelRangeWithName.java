/*
 * Pairs a named range's name with its ExcelRange for getNamedRanges' result list; each setter also
 * returns the value it stored.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.dashboardmodel.ExcelRange;

public class ExcelRangeWithName {

	
	public String setName(String value) {
		return _name = value;
	}

	public String getName() {
		return _name;
	}

	public ExcelRange setExcelRange(ExcelRange value) {
		return _excelRange = value;
	}

	public ExcelRange getExcelRange() {
		return _excelRange;
	}

	private String _name;
	private ExcelRange _excelRange;
}
