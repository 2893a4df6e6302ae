/*
 * Callback target that receives the sheet's resolved range, then each row's cell values.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

public interface XlsxSheetStreamReaderDelegate 
{		
	public abstract void didStartSheet(XlsxBiDimRange dimension);

	public abstract void didFindRow(int rowNumber, Object[] cellValues);		
}
