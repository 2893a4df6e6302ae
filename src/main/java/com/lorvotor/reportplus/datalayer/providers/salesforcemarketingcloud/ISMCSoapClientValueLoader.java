package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

/**
 * Loads a value from a SOAP response element into a data row.
 */
public interface ISMCSoapClientValueLoader
{
	/**
	 * Load the value from the current element.
     * @param xml Element to read the value from.
     * @param column Type of column.
     * @param row Row to apply the parameters.
     * @param columnIndex Index of column.
	 */
	void loadValue( NativeXmlElementProxy xml, TableSchemaColumn column, IDataRow row, int columnIndex );
}
