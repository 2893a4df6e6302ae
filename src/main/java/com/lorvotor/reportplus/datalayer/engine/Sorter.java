/*
 * Sorts the rows of an InMemoryDataTable in place by one or more columns, each ascending or
 * descending, keeping a totals row, when present, as the last row. For each sorted column it gets
 * a row permutation from NativeDataLayerUtility, then applies that permutation to every column's
 * values or labels and cells, so rows stay aligned. The table returned is the instance passed in.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

public class Sorter {

	public static final int Sort_None = 0;
	public static final int Sort_Asc = 1;
	public static final int Sort_Desc = 2;

	/**
	 * 
	 * allColumnsSortMapping the whole set of the columns available in the data table
	 */
	public static InMemoryDataTable sort(InMemoryDataTable dataTable, int[] allColumnsSortMapping) {
		int[] allColumnSorts = new int[dataTable.getColumnCount()];
		int colCount = dataTable.getColumnCount();
		int sortCount = 0;
		// Sorted columns are collected in index order, so the lowest-numbered one becomes the
		// first key: mapping [0, 2, 1] gives sortOrder [1, 2].
		for (int col = 0; col < colCount; col++) {
			if (allColumnsSortMapping[col] != Sort_None) {
				allColumnSorts[sortCount] = col;
				sortCount++;
			}
		}
		int[] sortOrder = new int[sortCount];
		for (int i = 0; i < sortCount; i++) {
			sortOrder[i] = allColumnSorts[i];
		}
		
		return Sorter.sort(dataTable, allColumnsSortMapping, sortOrder);
	}
	
	/**
	 * 
	 * @param allColumnsSortMapping	1 - ascending, 2 - descending
	 * @param sortOrder	an array with the columns to be sorted. The order is 
	 * 					from the column to be sorted first to the one to be sorted last
	 */
	public static InMemoryDataTable sort(InMemoryDataTable dataTable, int[] allColumnsSortMapping, int[] sortOrder) {
		boolean hasTotalsRow = dataTable.getHasTotalsRow();
		// The totals row is left out of the count, so it is neither compared nor moved.
		int rowCount = hasTotalsRow ? dataTable.getRowCount() - 1 : dataTable.getRowCount();

		// Keys are applied from last to first, so the first column in sortOrder is sorted last and
		// sets the final order; earlier passes remain as tie order only to the extent the mapping
		// helpers keep ties in place.
		for (int j = sortOrder.length - 1; j >= 0; j--) {
			int c = sortOrder[j];
			
			int sort = allColumnsSortMapping[c];
			if (sort == Sort_Asc || sort == Sort_Desc) {
				DataColumn dataColumn = dataTable.getDataColumn(c);
				int[] rowMapping = getArraySortMapping(dataColumn, sort, rowCount);
				dataTable = reorderRows(dataTable, rowMapping);
			}
		}
		return dataTable;
	}
	
	private static int[] getArraySortMapping(DataColumn dataColumn, int sort, int rowCount){
		switch (dataColumn.type) {
		    case NUMBER:
				// A NUMBER column may keep its data in the double array values or, when that is
				// null, as objects in labels; each case has its own helper.
				if (dataColumn.values != null) {
					return NativeDataLayerUtility.getDoubleArraySortMapping(dataColumn.values, sort == Sort_Asc, rowCount);
				}
				else {
					return NativeDataLayerUtility.getDoubleArraySortMappingFromObjectArray(dataColumn.labels, sort == Sort_Asc, rowCount);
				}
			case DATE:
			case DATE_TIME:
			case TIME:
				return NativeDataLayerUtility.getDateArraySortMapping(dataColumn.labels, sort == Sort_Asc, rowCount);
			default:
				return NativeDataLayerUtility.getStringArraySortMapping(dataColumn.labels, sort == Sort_Asc, rowCount);
		}
	}

	private static InMemoryDataTable reorderRows(InMemoryDataTable dataTable, int[] rowMapping) {
		int rowCount = dataTable.getRowCount();
		if (dataTable.getHasTotalsRow())
			rowCount--;
		
		int columnCount = dataTable.getColumnCount();
		for (int c = 0; c < columnCount; c++)
		{
			DataColumn dataColumn = dataTable.getDataColumn(c);
			if (dataColumn.values != null)
				NativeDataLayerUtility.sortDoubleArrayWithMapping(dataColumn.values, rowMapping, rowCount);
			else
				NativeDataLayerUtility.sortObjectArrayWithMapping(dataColumn.labels, rowMapping, rowCount);
			
			if (dataColumn.cells != null)
				NativeDataLayerUtility.sortObjectArrayWithMapping(dataColumn.cells, rowMapping, rowCount);
		}
		
		return dataTable;
	}
}
