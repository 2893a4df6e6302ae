/*
 * Carries a pivot query's results: the dataset plus row totals, column totals and grand-total
 * cells. Each setter stores and returns the value, and copyTotals takes all three totals from a
 * ProviderTotalResults.
 */
package com.lorvotor.reportplus.datalayer.engine.pivot;

import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.engine.ProviderTotalResults;

import java.util.ArrayList;
import java.util.HashMap;

public class PivotTableDbResults {

	public PivotTableDbResults() {
	}

	private IDataset _dataset;

	public IDataset setDataset(IDataset value) {
		return _dataset = value;
	}

	public IDataset getDataset() {
		return _dataset;
	}

	private HashMap _totalRowResult;

	public HashMap setTotalRowResult(HashMap value) {
		return _totalRowResult = value;
	}

	public HashMap getTotalRowResult() {
		return _totalRowResult;
	}

	private HashMap _totalColumnResult;

	public HashMap setTotalColumnResult(HashMap value) {
		return _totalColumnResult = value;
	}

	public HashMap getTotalColumnResult() {
		return _totalColumnResult;
	}

	private ArrayList _grandTotalCellsResult;

	public ArrayList setGrandTotalCellsResult(ArrayList value) {
		return _grandTotalCellsResult = value;
	}

	public ArrayList getGrandTotalCellsResult() {
		return _grandTotalCellsResult;
	}

	public void copyTotals(ProviderTotalResults ptr) {
		// A null source leaves all totals as they were.
		if (ptr == null)
			return;
		// All three totals are replaced, including with nulls from the source; the dataset is not
		// touched.
		this.setTotalColumnResult(ptr.getTotalColumnResult());
		this.setTotalRowResult(ptr.getTotalRowResult());
		this.setGrandTotalCellsResult(ptr.getGrandTotalCellsResult());
	}
}
