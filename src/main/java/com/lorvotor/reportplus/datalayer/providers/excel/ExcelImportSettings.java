/*
 * Works out from a data source item's parameters and properties which part of a workbook to read.
 * The target is a pivot table file, a named range or a sheet, plus an optional fixed rectangle and
 * whether the first row holds titles. createInstance wraps the private constructor's error
 * callback to record failure and returns null when it fired. The auto getters report when no
 * rectangle or no sheet was chosen.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.ExcelRange;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxBiDimRange;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxUtility;

import java.util.HashMap;

/***********************************************************************************************************************
 * A representation of structural properties of the target data rectangle. */
public class ExcelImportSettings {


	private boolean _isNamedRange;
	
	public boolean setIsNamedRange(boolean value) {
		_isNamedRange = value;
		return value;
	}
	
	public boolean getIsNamedRange() {
		return _isNamedRange;
	}
	
	private String _sheetOrRangeName;
	
	public String setSheetOrRangeName(String value) {
		_sheetOrRangeName = value;
		return value;
	}
	
	public String getSheetOrRangeName() {
		return _sheetOrRangeName;
	}
	
	private XlsxBiDimRange _forcedBiRange;
	
	public XlsxBiDimRange setForcedBiRange(XlsxBiDimRange value) {
		_forcedBiRange = value;
		return value;
	}
	
	public XlsxBiDimRange getForcedBiRange() {
		return _forcedBiRange;
	}
	
	private boolean _titlesInFirstRow;
	
	public boolean setTitlesInFirstRow(boolean value) {
		_titlesInFirstRow = value;
		return value;
	}
	
	public boolean getTitlesInFirstRow() {
		return _titlesInFirstRow;
	}
	
	private boolean _isPivotTable;
	
	public boolean setIsPivotTable(boolean value) {
		_isPivotTable = value;
		return value;
	}
	
	public boolean getIsPivotTable() {
		return _isPivotTable;
	}

	private String _pivotTableFile;
	
	public String setPivotTableFile(String value) {
		_pivotTableFile = value;
		return value;
	}
	
	public String getPivotTableFile() {
		return _pivotTableFile;
	}
	
	/**
	 * True when neither the biRange parameter nor the Range property produced a rectangle.
	 */
	public boolean getIsAutoRange() {
		return getForcedBiRange() == null;
	}
	
	/**
	 * Also true for pivot tables, since that branch leaves both isNamedRange false and the name
	 * null.
	 */
	public boolean getIsAutoSheet() {
		return !getIsNamedRange() && (getSheetOrRangeName() == null);
	}
	
	/**
	 * Copies field references; the XlsxBiDimRange object is shared with the source, not cloned.
	 */
	public ExcelImportSettings(ExcelImportSettings other) {
		this.setIsNamedRange(other.getIsNamedRange());
		this.setSheetOrRangeName(other.getSheetOrRangeName());
		this.setForcedBiRange(other.getForcedBiRange());
		this.setTitlesInFirstRow(other.getTitlesInFirstRow());
		this.setIsPivotTable(other.getIsPivotTable());
		this.setPivotTableFile(other.getPivotTableFile());
		
	}
	
	/**
	 * Mutable holder so the anonymous error callback can flag failure back to createInstance.
	 */
	static class CreateInstanceState {
		public boolean error;
		public DataLayerErrorBlock errorBlock;		
	}
	
	public static ExcelImportSettings createInstance(final BaseDataSourceItem item, DataLayerErrorBlock errorBlock) {
		final CreateInstanceState state = new CreateInstanceState();
		state.errorBlock = errorBlock;
		state.error = false;
		
		ExcelImportSettings result = new ExcelImportSettings(item, new DataLayerErrorBlock(){ public void invoke(ReportPlusError e) {
			state.error = true;
			if (state.errorBlock != null) {
				state.errorBlock.invoke(e);
			}
		}});
		// Only errors reported synchronously during construction make this null.
		if (state.error) {
			return null;
		} else {
			return result;
		}		
	}

	private ExcelImportSettings(BaseDataSourceItem item, DataLayerErrorBlock errorBlock) {
		// If XlsxBiDimRange is set from outside, we shall use it, ...
		String paramRange = (String)item.getParameters().getObjectValue(ExcelDataSourceItemParameters.biRange);
		// A non-empty biRange parameter takes precedence. If parsing yields null, the Range
		// property below is tried instead.
		if (!StringHelper.isNullOrEmpty(paramRange)) {
			setForcedBiRange(XlsxUtility.parseExcelRange(paramRange));
		}
		
		// ... otherwise try from property
		if (getForcedBiRange() == null) {
			ExcelRange range = null;
			Object rangeObject = item.getProperties().getObjectValue(ExcelDataSourceItemProperties.range);
			if (rangeObject != null) {
				// Range may be an ExcelRange or a HashMap form of one. Any other type leaves the
				// range automatic.
				if (rangeObject instanceof ExcelRange) {
					range = (ExcelRange)rangeObject;
				} else if (rangeObject instanceof HashMap){
					range = new ExcelRange((HashMap)rangeObject);
				}
			}
			
			if (range != null) {
				setForcedBiRange(new XlsxBiDimRange(range.getLocationX(), range.getLocationY(), range.getLengthX(), range.getLengthY()));
			}
		}
		
		// A missing parameter defaults to true, matching the descriptor default.
		if (item.getParameters().containsKey(ExcelDataSourceItemParameters.titlesInFirstRow)) {
			setTitlesInFirstRow(item.getParameters().getBoolValue(ExcelDataSourceItemParameters.titlesInFirstRow));
		} else {
			setTitlesInFirstRow(true);
		}
		
		// Determine if isNamedRange
		String namedRange = (String)item.getProperties().getObjectValue(ExcelDataSourceItemProperties.namedRange);
		String pivotFile = (String)item.getProperties().getObjectValue(ExcelDataSourceItemProperties.pivotTable);
		// A pivot table wins over a named range, which wins over a sheet. In the pivot case the
		// sheet or range name stays null.
		if (!StringHelper.isNullOrEmpty(pivotFile)) {
			setIsPivotTable(true);
			setPivotTableFile(pivotFile);
		} else if (!StringHelper.isNullOrEmpty(namedRange)) {
			setIsNamedRange(true);
			setSheetOrRangeName(namedRange);
		} else {
			// Determine sheet name
			String sheetName = (String)item.getParameters().getObjectValue(ExcelDataSourceItemParameters.sheetName);
			// The sheetName parameter overrides the Sheet property, and an empty string counts as
			// missing. If both are missing, the name stays null and the sheet is chosen
			// automatically.
			if (StringHelper.isNullOrEmpty(sheetName)) {
				sheetName = (String)item.getProperties().getObjectValue(ExcelDataSourceItemProperties.sheet);
			}
			
			setSheetOrRangeName(sheetName);
		}
	}
}
