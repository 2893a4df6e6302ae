package com.lorvotor.reportplus.datalayer.providers.salesforcemarketingcloud;

import com.lorvotor.controls.NativeXmlElementProxy;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

/**
 * A loader that always loads a null value.
 */
public class SMCSoapClientNullValueLoader implements ISMCSoapClientValueLoader
{
    /**
     * Constructor.
     */
	public SMCSoapClientNullValueLoader() { }

    /**
     * Load the value from the current element.
     * @param xml Element to read the value from.
     * @param column Type of column.
     * @param row Row to apply the parameters.
     * @param columnIndex Index of column.
     */
	public void loadValue( NativeXmlElementProxy xml, TableSchemaColumn column, IDataRow row, int columnIndex)
	{
		// Ignores the element, column type and any text, so every column mapped to this loader is
		// null in every row.
		row.setNullValue( columnIndex );
	}
}
