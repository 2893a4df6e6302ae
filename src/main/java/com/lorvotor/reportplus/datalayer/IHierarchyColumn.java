package com.lorvotor.reportplus.datalayer;

/**
 * Columns loaded when using hierarchical data (like TreeTable, TreeGrid) will add this column.
 */
public interface IHierarchyColumn {

	/**
	 * Name of the hierarchy this column belongs to.
	 */
	String getHierarchyName();
}
