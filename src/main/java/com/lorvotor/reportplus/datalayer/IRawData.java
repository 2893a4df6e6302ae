package com.lorvotor.reportplus.datalayer;

/**
 * Raw data is the data sent to Server when the dashboard is saved.
 * It could contains arrays or lists/dictionaries that matches with the table headers.
 */
public interface IRawData {

	/**
	 * Returns the number of columns in the raw data.
	 */
	int getColumnCount();

	/**
	 * Returns the number of rows in the raw data.
	 */
	int getRowCount();

	/**
	 * Returns the current display name at the specified column position.
	 */
	String getColumnName(int columnIndex);

	/**
	 * Checks if a particular IRawData index has value, i.e. for arrays and dictionaries.
	 */
	boolean isEmptyCell(int rowIndex, int columnIndex);

	/**
	 * Call isEmptyCell first, since array- and dictionary-backed rows can lack a value at a
	 * position.
	 */
	Object getDataAt(int rowIndex, int columnIndex);
}
