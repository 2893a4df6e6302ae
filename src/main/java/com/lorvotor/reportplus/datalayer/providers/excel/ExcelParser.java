/*
 * Reads .xls workbooks into in-memory tables and passes every other resource to an
 * XlsxExcelParser. Each entry point first checks the resource type with
 * ExcelMetadataProvider.isXls. For .xls it obtains a parsed XlsWorkbook through the shared
 * ExcelLocalCache, whose isValid check accepts a cached workbook only when the resource's
 * last-modified date equals the workbook's timestamp. loadData turns the chosen sheet region into
 * an InMemoryDataTable, infers column types from a sample of its rows and appends each data row to
 * an IDataLoader. The listing methods report sheet names, detected table ranges or named ranges
 * through list callbacks, and failures go to the supplied error handlers.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.ExcelRange;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.FindTablesCellsRange;
import com.lorvotor.reportplus.datalayer.FindTablesTool;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.RawDataAnalyzer;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.utils.DataProviderUtils;
import com.lorvotor.reportplus.datalayer.providers.excel.xls.SLBiDimRange;
import com.lorvotor.reportplus.datalayer.providers.excel.xls.XlsWorkbook;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxCellCoordinate;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Range;

public class ExcelParser {
	/**
	 * Sample size passed to RawDataAnalyzer when inferring column types for the .xls path.
	 */
	private static int INFER_ROWS_EXPLORE 	   = 50;
	/**
	 * Static, so one workbook cache is shared by every ExcelParser instance and cleared for all of
	 * them by clearCache.
	 */
	private static ExcelLocalCache localCache = ExcelLocalCache.getInstance();
	/**
	 * Receives every call whose resource isValid does not identify as .xls through
	 * ExcelMetadataProvider.isXls.
	 */
	private final XlsxExcelParser _xlsxExcelParser;
	
	public ExcelParser() {
		_xlsxExcelParser = new XlsxExcelParser();
	}

	/**
	 * For .xls the table is built, typed and appended to loader row by row, and handler runs at
	 * the end unless the returned handle was cancelled.
	 */
	public TaskHandle loadData(final IDataLayerContext context,
			final ProviderDataRequest request, final String resourceCacheKey, ResourceInfo resourceInfo, final NativeStreamableResource streamableResource,
			final IDataLoader loader, final DataLayerSuccessBlock handler,
			final DataLayerErrorBlock errorHandler) {
		
		if(!ExcelMetadataProvider.isXls(resourceInfo)) {
			return _xlsxExcelParser.loadData(context, request, resourceCacheKey, resourceInfo, streamableResource, loader, handler, errorHandler);
		}
		
		// One-element array so the cancel block and the row loop, both anonymous classes, can
		// share a mutable flag; cancellation is noticed only between rows.
		final boolean[] cancelled = new boolean[1];
		final IDataLayerContext fContext = context;
		
		// A request without a row limit gives -1, which the loop below and the table reader treat
		// as no cap.
		int maxRows = request.getMaxRows() != null ? request.getMaxRows().intValue() : -1;

		// Parse in memory
		loadTableFromFile(context, request.getDataSourceItem(), 
		resourceInfo, resourceCacheKey,
		 streamableResource.getStream(), 
		 maxRows,
		 
		new LoadTableSuccessHandler() {

			@Override
			public void invoke(InMemoryDataTable table) {                
                // Get schema from data
                // detect column data-types and load them all up.
				boolean headersInFirstRow = getFirstRowContainsLabels(request.getDataSourceItem());
				// The same flag drives the row skip below, so the inferred schema and the appended
				// rows both leave out the title row.
				ArrayList schema = inferTypes(table, headersInFirstRow);
				
				int colCount = schema.size();
                DashboardDataType[] colTypes = new DashboardDataType[colCount];
                String[] colDateFormats = new String[colCount];

                // Flattens the schema into per-column arrays that loadDataRow reads for every row.
                for (int c = 0; c < colCount; c++) {
                    TableSchemaColumn col = (TableSchemaColumn)schema.get(c);
                    colTypes[c] = col.getType();
                    colDateFormats[c] = col.getDateFormat();
                }

                // A null row from prepare ends the load without calling finished or handler.
                IDataRow dataRow = loader.prepare(schema, fContext, errorHandler);
                if (dataRow == null)
                    return;
                
                // first marks the table's top row, which is skipped only when titles are in the
                // first row.
                boolean first = true;
                int rowCount = 0;

                for(List<Object> row : table.getRows()) {
                    if (cancelled[0])
                        break;

                    if (first) {
                        first = false;

                        if (headersInFirstRow)
                            continue;
                    }
                    
                    DataProviderUtils.loadDataRow(dataRow, row, colTypes, colDateFormats);

                    // A false result stops loading at once, again without finished or handler.
                    if (!loader.appendRow(errorHandler))
                        return;
                    
                    rowCount++;                            
                	
                	// rowCount counts data rows only: with maxRows 10 and titles on, the table was
                	// read with 11 rows and the loop stops after appending the 10th data row.
                	if(maxRows > 0 && rowCount == maxRows) {
                		break;
                	}                    
                }

                // finished runs even after cancellation; only handler is suppressed.
                loader.finished(false, errorHandler);

                if (!cancelled[0])
                    handler.invoke();
				
			}
			
		}    
		,errorHandler
		);

		// Cancelling sets the shared flag; rows already appended stay in the loader.
		return new TaskHandle(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {
				cancelled[0] = true;
			}
			
		});
	}
	
	/**
	 * Detects table-shaped regions in the named sheet and returns them as ExcelRange objects with
	 * rows on the X axis and columns on the Y axis.
	 */
	TaskHandle getRangesInSheet(final IDataLayerContext context, ResourceInfo resourceInfo, final String resourceCacheKey, 
			Calendar createdAfter, final InputStream stream, 
			final String sheetName, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		

		
		// A missing resource or modification date yields null, which makes loadWorkbook's isValid
		// reject any cached workbook for this call.
		final Date lastModifiedDate = (resourceInfo != null && resourceInfo.getLastModifiedOn() != null) ? resourceInfo.getLastModifiedOn().getTime() : null;
		
		if(!ExcelMetadataProvider.isXls(resourceInfo)) {
			return _xlsxExcelParser.getRangesInSheet(context, resourceInfo, resourceCacheKey, createdAfter, stream, sheetName, handler, errorHandler);
		}
		
		
		// Workbook loading and range detection run on the context's task executor; the returned
		// handle has no cancel action.
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {

				loadWorkbook(context, lastModifiedDate, resourceCacheKey,
						stream, new ExcelLocalCache.ExcelLocalCacheSuccessBlock() {

							@Override
							public void invoke(Object result) {
								final XlsWorkbook wb = (XlsWorkbook)result;
								int sheetIndex = wb.indexOfSheet(sheetName);
								// Unlike loadData, an unknown sheet is reported as an error here
								// instead of falling back to sheet 0.
								if(sheetIndex < 0) {
									errorHandler.invoke(new ReportPlusError("Sheet not found: " + sheetName));
									return;
								}
								ArrayList ranges = new ArrayList();
								// Null range and -1 limits, so range detection sees the sheet
								// table without a row cap.
								InMemoryDataTable sheetTable = wb.getTable(sheetIndex, null, -1, -1);
								ArrayList findTableRanges = FindTablesTool.getDataRangesInSheet(new ExcelSourceInMemoryData(sheetTable, false));
								int count = findTableRanges.size();
								for(int i = 0; i < count; i++) {
									FindTablesCellsRange findTableRange = (FindTablesCellsRange)findTableRanges.get(i);
									ranges.add(getExcelRange(findTableRange));
								}
								handler.invoke(ranges);								

							}
						}, errorHandler);
				
			}

		}, errorHandler);
		
		return new TaskHandle();
	}
	
	
	/**
	 * Lists the sheet names of an .xls workbook in sheet-index order.
	 */
	TaskHandle getSheetNames(final IDataLayerContext context, ResourceInfo resourceInfo, final String resourceCacheKey, 
			Calendar createdAfter, final InputStream stream,
			final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		
		final Date lastModifiedDate = (resourceInfo != null && resourceInfo.getLastModifiedOn() != null) ? resourceInfo.getLastModifiedOn().getTime() : null;

		if(!ExcelMetadataProvider.isXls(resourceInfo)) {
			return _xlsxExcelParser.getSheetNames(context, resourceInfo, resourceCacheKey, createdAfter, stream, handler, errorHandler);
		}
		
		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {

				loadWorkbook(context, lastModifiedDate, resourceCacheKey,
						stream, new ExcelLocalCache.ExcelLocalCacheSuccessBlock() {

							@Override
							public void invoke(Object result) {
								final XlsWorkbook wb = (XlsWorkbook)result;
								ArrayList names = new ArrayList();
								int sheetCount = wb.getSheetCount();
								for(int s = 0; s < sheetCount; s++) {
									names.add(wb.getSheetName(s));
								}
								handler.invoke(names);								
							}
						}, errorHandler);
				
			}

		}, errorHandler);
		
		return new TaskHandle();
	}
	
	
	/**
	 * Returns the workbook's named ranges whose first sheet is sheetName, each paired with its
	 * name; the list follows HashMap iteration, so its order is unspecified.
	 */
	TaskHandle getNamedRanges(final IDataLayerContext context, ResourceInfo resourceInfo, final String resourceCacheKey, 
			Calendar createdAfter, final InputStream stream, 
			final String sheetName, final DataLayerListSuccessBlock handler, final DataLayerErrorBlock errorHandler) {
		
		final Date lastModifiedDate = (resourceInfo != null && resourceInfo.getLastModifiedOn() != null) ? resourceInfo.getLastModifiedOn().getTime() : null;
		
		if(!ExcelMetadataProvider.isXls(resourceInfo)) {
			return _xlsxExcelParser.getNamedRanges(context, resourceInfo, resourceCacheKey, createdAfter, stream, sheetName, handler, errorHandler);
		}

		context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {

			@Override
			public void invoke() {

				loadWorkbook(context, lastModifiedDate, resourceCacheKey,
						stream, new ExcelLocalCache.ExcelLocalCacheSuccessBlock() {

							@Override
							public void invoke(Object result) {
								final XlsWorkbook wb = (XlsWorkbook)result;
								
								
								ArrayList namedRangesInSheet = new ArrayList();
								HashMap<String, Range> namedRanges = wb.getNamedRanges();
								for(Map.Entry<String, Range> entry : namedRanges.entrySet()) {
									String name = entry.getKey();
									Range range = entry.getValue();
									// A range spanning several sheets is matched by its first
									// sheet only.
									int sheetIndex = range.getFirstSheetIndex();
									String currentSheetName = wb.getSheetName(sheetIndex);
									// String.equals is case-sensitive, so a sheetName differing
									// only in case matches nothing.
									if(currentSheetName.equals(sheetName)) {
										ExcelRangeWithName newRange = new ExcelRangeWithName();
										newRange.setName(name);
										newRange.setExcelRange(getExcelRange(range));
										namedRangesInSheet.add(newRange);
									}
								}
								handler.invoke(namedRangesInSheet);								
							}
						}, errorHandler);
				
			}

		}, errorHandler);
		
		return new TaskHandle();
	}
	


	
	/**
	 * Fetches the workbook through the cache and hands the built table to successHandler; the
	 * title flag lets loadData raise the row limit for the header.
	 */
	private void loadTableFromFile(final IDataLayerContext context, final BaseDataSourceItem excelItem,ResourceInfo resourceInfo, final String resourceCacheKey, 
			final InputStream stream,
			final int maxRows,
			final LoadTableSuccessHandler successHandler, final DataLayerErrorBlock errorHandler) {
		
		final Date lastModifiedDate = (resourceInfo != null && resourceInfo.getLastModifiedOn() != null) ? resourceInfo.getLastModifiedOn().getTime() : null;

		

		loadWorkbook(context, lastModifiedDate, 
				resourceCacheKey, stream, new ExcelLocalCache.ExcelLocalCacheSuccessBlock() {

					@Override
					public void invoke(Object result) {
						XlsWorkbook wb = (XlsWorkbook)result;
						InMemoryDataTable table = loadData(excelItem, wb, getFirstRowContainsLabels(excelItem), maxRows);
						successHandler.invoke(table);						
					}
			
		}, errorHandler);
	}
	
	/**
	 * d1 must not be null; isValid checks that before calling.
	 */
	private boolean datesAreEqual(Date d1, Date d2) {
		return d1.equals(d2);
	}
	
    
	/**
	 * Delivers the XlsWorkbook for resourceCacheKey to handler; ensureCachedElement is given
	 * runAction to parse the stream and isValid to judge an existing entry.
	 */
	private void loadWorkbook(final IDataLayerContext context, final Date lastModifiedDate, 
			final String resourceCacheKey,
			final InputStream in,
			final ExcelLocalCache.ExcelLocalCacheSuccessBlock handler, final DataLayerErrorBlock errorHandler) 
	{
		localCache.ensureCachedElement(context, resourceCacheKey, new ExcelLocalCache.ExcelAction() {

			@Override
			public Object runAction() throws IOException {
				
				// The stream may already have been read; reset rewinds it where supported, and a
				// failed reset is ignored, so parsing starts from the current position.
				try {
					in.reset();
				} catch(IOException ex) {					
				}				

				try {
                    XlsWorkbook wb = new XlsWorkbook();
                    wb.open(in);
                    // Without a modification date the workbook is stamped with the current time,
                    // but isValid still rejects it on later lookups.
                    wb.setTimestamp((lastModifiedDate == null)? new Date(System.currentTimeMillis()) : lastModifiedDate);
                    return wb;
                    
				} catch(IOException uex) {
					// A parse failure is reported here and null is returned to the cache.
					errorHandler.invoke(ReportPlusError.createError(uex));
					
                }
				return null;
			}

			@Override
			public boolean isValid(Object cachedObject) {
				// A workbook cached with timestamp T stays valid while the resource reports T;
				// once it reports a different time, equals fails and the entry is rejected.
				if(lastModifiedDate == null) return false;
                return datesAreEqual(lastModifiedDate,((XlsWorkbook)cachedObject).getTimestamp());
			}
			
		}, handler, errorHandler);
	}
	
	
	/**
	 * Picks the region to read from the item's settings: a named range found in the workbook
	 * overrides the Range property and the sheet, and either of those, or a suggested range, wins
	 * over biRange.
	 */
	private InMemoryDataTable loadData(BaseDataSourceItem excelItem, XlsWorkbook wb, boolean headersInFirstRow, int maxRows) {
		// The limit counts data rows, so the title row comes on top of it.
		if (headersInFirstRow && maxRows > 0)
			maxRows++;

		String sheetName = getSheetName(excelItem);
		ExcelRange range = getExcelRange(excelItem);
		// No sheet name means sheet 0; an unknown name gives -1, which is reset to 0 below.
		int sheetIndex = sheetName != null ? wb.indexOfSheet(sheetName) : 0;
		
		
		String namedRange = getNamedRange(excelItem);
		if(namedRange != null) {
			// A name missing from the workbook leaves the Range property and the sheet choice in
			// effect.
			Range nRange = wb.getNameRangeWithName(namedRange);
			if(nRange != null) {
				range = getExcelRange(nRange);
				sheetIndex = nRange.getFirstSheetIndex();
			}
		}
		
		SLBiDimRange biDimRange = getBiRange(excelItem);

		if(sheetIndex < 0) { // sheet not found
        	sheetIndex = 0;
        }
		
		// Find suggested range if range not defined
		if(range == null && biDimRange == null) {
			// The sampling read respects maxRows, already raised for the header, and 500 is passed
			// to getSuggestedRangeFromSheet as its other argument.
			InMemoryDataTable sheetTable = wb.getTable(sheetIndex, null, maxRows, -1);
			FindTablesCellsRange suggestedRange = FindTablesTool.getSuggestedRangeFromSheet(new ExcelSourceInMemoryData(sheetTable, false),500);
			if(suggestedRange != null) {
				range = getExcelRange(suggestedRange);
			}			
		}
		
		// A range from any source becomes an SLBiDimRange and takes priority over biRange; with
		// neither, null is passed, as in the sampling read above.
		return wb.getTable(sheetIndex, range == null ? biDimRange : new SLBiDimRange(range), maxRows, -1);
	}
	
	
    /**
     * ExcelRange keeps rows in X, as the named-range overload shows, so the finder's coordinates
     * are swapped: top-left x 2, y 5 with width 3 and height 10 becomes LocationX 5, LocationY 2,
     * LengthX 10, LengthY 3.
     */
    private static ExcelRange getExcelRange(FindTablesCellsRange findTablesRange) {
        ExcelRange range = new ExcelRange();
        range.setLocationX(findTablesRange.getTopLeft().getY());
        range.setLocationY(findTablesRange.getTopLeft().getX());
        range.setLengthX(findTablesRange.getHeight());
        range.setLengthY(findTablesRange.getWidth());  
        

        return range;
   }	
    
    /**
     * jxl corners are inclusive: rows 3 to 7 give LengthX 5, and a single column gives LengthY 1.
     */
    private static ExcelRange getExcelRange(Range namedRange) {
        ExcelRange range = new ExcelRange();
        range.setLocationX(namedRange.getTopLeft().getRow());
        range.setLocationY(namedRange.getTopLeft().getColumn());
        range.setLengthX(namedRange.getBottomRight().getRow() - namedRange.getTopLeft().getRow() + 1);
        range.setLengthY(namedRange.getBottomRight().getColumn() - namedRange.getTopLeft().getColumn() + 1);
        return range;
    }   
    

	
	  /**
	   * Empties the static workbook cache shared by all instances.
	   */
	  public static void clearCache() {
		  localCache.clear();
	  }	  
	  
	
	/**
	 * Wrapping with the header flag hides the title row from the analyzer and takes column names
	 * from it.
	 */
	private ArrayList inferTypes(InMemoryDataTable table, boolean headersInFirstRow) {
		ExcelSourceInMemoryData data = new ExcelSourceInMemoryData(table, headersInFirstRow);
		
		
		return (new RawDataAnalyzer()).inferTypes(data, INFER_ROWS_EXPLORE,  null);
	}
	
	/**
	 * Titles are assumed present when the item has no TITLES_IN_FIRST_ROW parameter.
	 */
	private static boolean getFirstRowContainsLabels(BaseDataSourceItem dsItem) {
        boolean tmp = true;
        
        if (dsItem.getParameters().containsKey("TITLES_IN_FIRST_ROW"))
            tmp = (Boolean)dsItem.getParameters().getBoolValue("TITLES_IN_FIRST_ROW");
        return tmp;
	}
	
    /**
     * A sheetName parameter overrides the Sheet property.
     */
    private static String getSheetName(BaseDataSourceItem dsItem) {
        if (dsItem.getParameters().containsKey("sheetName")) {
            return (String)dsItem.getParameters().getObjectValue("sheetName");
        }
        else if (dsItem.getProperties().containsKey("Sheet"))
        	return (String)dsItem.getProperties().getObjectValue("Sheet");
        else
            return null;
    }

    private static String getNamedRange(BaseDataSourceItem dsItem) {
        if (dsItem.getProperties().containsKey("NamedRange")) {
        	return (String)dsItem.getProperties().getObjectValue("NamedRange");            
        }
        else
            return null;
    }    
    
    
    /**
     * Accepts the Range property either as a map with integer LocationX, LocationY, LengthX and
     * LengthY entries or as an ExcelRange; any other type yields null, as if no range were set.
     */
    private static ExcelRange getExcelRange(BaseDataSourceItem dsItem) {
        if (dsItem.getProperties().containsKey("Range")) {
        	Object rangeObject = dsItem.getProperties().getObjectValue("Range");
        	if(rangeObject instanceof HashMap) {
        		HashMap rangeDict = (HashMap)rangeObject;
                ExcelRange range = new ExcelRange();
                range.setLengthX((Integer)rangeDict.get("LengthX"));
                range.setLocationX((Integer)rangeDict.get("LocationX"));
                range.setLengthY((Integer)rangeDict.get("LengthY"));
                range.setLocationY((Integer)rangeDict.get("LocationY"));
                return range;        		
        	}
        	else if(rangeObject instanceof ExcelRange) return (ExcelRange)rangeObject;
        	return null;
        }
        else
            return null;
    }   
    
    
    /**
     * biRange is read from parameters, unlike Range and NamedRange, which come from properties.
     */
    private static SLBiDimRange getBiRange(BaseDataSourceItem dsItem) {
        if (dsItem.getParameters().containsKey("biRange")) {
        	String biRangeStr = (String)dsItem.getParameters().getObjectValue("biRange");
        	
        	return  toBiDimRange(biRangeStr);
        }
        else
            return null;
    }    
	
    /**
     * Parses an A1-style "start:end" reference into start row, start column and inclusive sizes;
     * anything but exactly two parts, such as a lone "B2", gives null.
     */
    private static SLBiDimRange toBiDimRange(String biReference) {
    	String[] biRefComponents = biReference.split(":");
    	if(biRefComponents.length != 2) return null;
    	
    	// Absolute markers are dropped, so "$B$2:$D$9" is handled like "B2:D9".
    	String ref1 = biRefComponents[0].replaceAll("\\$", "");
    	String ref2 = biRefComponents[1].replaceAll("\\$", "");
    	
    	XlsxCellCoordinate rc1 = new XlsxCellCoordinate();
    	XlsxCellCoordinate rc2 = new XlsxCellCoordinate();
    	
    	XlsxUtility.getRowColForA1Reference(ref1, rc1);
    	XlsxUtility.getRowColForA1Reference(ref2, rc2);
    	
    	// Any negative coordinate from the A1 conversion rejects the whole reference.
    	if( !(rc1.getRow() >= 0 && rc1.getColumn() >= 0 && rc2.getRow() >= 0 && rc2.getColumn() >= 0) ) return null;
    	// Sizes are inclusive: start row 4 and end row 9 give 6 rows.
    	return new SLBiDimRange(rc1.getRow(), rc1.getColumn(), rc2.getRow() - rc1.getRow() + 1, rc2.getColumn() - rc1.getColumn() + 1);
    }
    
	
	/**
	 * Callback through which loadTableFromFile delivers the built table to loadData's row loop.
	 */
	private interface LoadTableSuccessHandler {
		void invoke(InMemoryDataTable table);
	}	

}
