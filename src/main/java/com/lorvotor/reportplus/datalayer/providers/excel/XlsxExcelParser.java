/*
 * Reads an xlsx workbook from a stream on the context's task executor and reports results only
 * through the success and error blocks it is given. loadData turns the import settings (named
 * range, automatic sheet, automatic range) into a concrete sheet and range. It then samples 100
 * rows to infer column types and hands row streaming to XlsxExcelParserDataLoader, which feeds the
 * IDataLoader. getRangesInSheet, getSheetNames and getNamedRanges list what a workbook contains.
 * Each public method copies its arguments into a per-call state object that both the background
 * block and the cancel block of the returned TaskHandle read. Every failure path reports through
 * the error block and returns without calling the success block.
 */
package com.lorvotor.reportplus.datalayer.providers.excel;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.ErrorBlock;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.ExcelRange;
import com.lorvotor.reportplus.datalayer.CellsRange;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.FindTablesCellsRange;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.RawDataAnalyzer;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxAdjacentCellRange;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxBiDimRange;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxBook;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxDefinedName;
import com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser.XlsxTabularData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class XlsxExcelParser
{
	/**
	 * Key strings for a feature settings lookup; nothing in this class reads them.
	 */
	public static String featureSettingsKey = "XlsxExcelParser";
    public static String enabledPropertyKey = "Enabled";

    public static void clearCache()
    {
    }

    /**
     * Per-call state shared by the background block and the cancel block. parserDataLoader is
     * volatile because the executor thread writes it while the thread that cancels reads it.
     */
    class LoadDataState
    {
        public IDataLayerContext context;
        public ProviderDataRequest request;
        public String resourceCacheKey;
        public NativeStreamableResource streamableResource;
        public IDataLoader loader;
        public DataLayerSuccessBlock handler;
        public DataLayerErrorBlock errorHandler;
        public volatile XlsxExcelParserDataLoader parserDataLoader;
        
        public TaskHandle task;
    }

    /**
     * Returns the task handle at once, while the work runs on the task executor. The outcome
     * arrives later as exactly one call to handler or errorHandler when a step fails, or as no
     * call when the task is cancelled first.
     */
    public TaskHandle loadData(final IDataLayerContext context, ProviderDataRequest request, String resourceCacheKey, ResourceInfo resourceInfo, final NativeStreamableResource streamableResource, IDataLoader loader,  DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final LoadDataState state = new LoadDataState();
        state.context = context;
        state.request = request;
        state.resourceCacheKey = resourceCacheKey;
        state.streamableResource = streamableResource;
        state.loader = loader;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        state.parserDataLoader = null;
        // The loader may not exist yet when cancel fires, hence the null check; the check of
        // getIsCancelled after the loader is built covers that window.
        state.task = new TaskHandle(new DataLayerAsyncBlock()
        {
			@Override
			public void invoke() 
			{
		        if (state.parserDataLoader != null)
		        {
		            state.parserDataLoader.cancel();
		        }				
			}
        });

        // The error block is also passed to the executor alongside the work block.
        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
        {
			@Override
			public void invoke() 
			{
		        // Passes the cache key and the request's notOlderThan cache setting along with the
		        // stream. A CPError raised while building the book is wrapped in a ReportPlusError
		        // before it is reported.
		        XlsxBook book = XlsxBook.createFromStream(state.resourceCacheKey, state.request.getCacheSettings().getNotOlderThan(), state.streamableResource.getStream(), new ErrorBlock()
		        {
					@Override
					public void invoke(CPError e) 
					{
			            state.errorHandler.invoke(ReportPlusError.createError(e));						
					}
		        });

		        // A null book means the error block above has already reported the failure, so the
		        // method only stops here.
		        if (book == null)
		        {
		            return;
		        }

		        if (book.getSheetCount() == 0)
		        {
		        	state.errorHandler.invoke(new ReportPlusError("Empty Workbook."));
		            return;
		        }

		        // createInstance reports its own error and returns null when the data source item
		        // cannot be read as import settings.
		        ExcelImportSettings importSettings = ExcelImportSettings.createInstance(state.request.getDataSourceItem(), state.errorHandler);
		        if (importSettings == null)
		        {
		            return;
		        }

		        // The copy is rewritten into a concrete sheet and range below, while the original
		        // importSettings keeps the requested flags that the branches test.
		        ExcelImportSettings resolvedSettings = new ExcelImportSettings(importSettings);

		        boolean generateSuggestions = false;

		        // Three cases follow: a pivot table is rejected, a named range is resolved to its
		        // sheet and cells, and otherwise a sheet is used directly.
		        if (importSettings.getIsPivotTable())
		        {
		        	state.errorHandler.invoke(new ReportPlusError("Reading Pivot Tables definition is not implemented yet"));
		            return;
		        }
		        else if (importSettings.getIsNamedRange())
		        {
		            XlsxDefinedName namedRange = book.getNamedRange(importSettings.getSheetOrRangeName());
		            // cellRange is null both when the name is missing and when the defined name
		            // has no cell range, and either case is reported as not found.
		            XlsxAdjacentCellRange cellRange = namedRange != null ? namedRange.cellRange() : null;
		            if (cellRange == null)
		            {
		            	state.errorHandler.invoke(new ReportPlusError("Sheet/Range with name '" + importSettings.getSheetOrRangeName() + "' not found."));
		                return;
		            }

		            // From here on, the copy names the sheet that holds the range. The range
		            // bounds are forced only in auto-range mode; otherwise the copied range
		            // setting stays as it was.
		            resolvedSettings.setIsNamedRange(false);
		            resolvedSettings.setSheetOrRangeName(cellRange.getSheetName());
		            if (importSettings.getIsAutoRange())
		            {
		                resolvedSettings.setForcedBiRange(cellRange.getRange());
		            }
		        }
		        else
		        {
		            if (importSettings.getIsAutoSheet())
		            {
		                // Auto sheet picks index 0, which exists because the zero-sheet case
		                // already returned.
		                resolvedSettings.setSheetOrRangeName(book.getNameOfSheetAtIndex(0));
		            }
		            // Only sheet mode with auto range asks the analyzer for a suggested range; a
		            // named range already provides its bounds.
		            generateSuggestions = importSettings.getIsAutoRange();
		        }

		        // The name is looked up again in every mode, because a named range may point to a
		        // sheet name that is absent from the book.
		        int sheetIndex = book.getIndexOfSheetWithName(resolvedSettings.getSheetOrRangeName());
		        if (sheetIndex < 0)
		        {
		        	state.errorHandler.invoke(new ReportPlusError("Sheet/Range with name '" + resolvedSettings.getSheetOrRangeName() + "' not found."));
		            return;
		        }

		        if (generateSuggestions)
		        {
		            ExcelRange range = getSuggestedRange(book, resolvedSettings.getSheetOrRangeName(), 100);
		            if (range == null)
		            {
		            	state.errorHandler.invoke(new ReportPlusError("Sheet/Range with name '" + resolvedSettings.getSheetOrRangeName() + "' could not be read."));
		                return;
		            }
		            // The suggested range is converted field by field into the reader's range
		            // type, keeping X as column and Y as row.
		            resolvedSettings.setForcedBiRange(new XlsxBiDimRange(range.getLocationX(), range.getLocationY(), range.getLengthX(), range.getLengthY()));
		        }

		        boolean titlesInFirstRow = resolvedSettings.getTitlesInFirstRow();
		        // resolvedRange can still be null here when no range was forced.
		        XlsxBiDimRange resolvedRange = resolvedSettings.getForcedBiRange();
		        int sampleSize = 100;
		        XlsxTabularData sampleData = new XlsxTabularData(book,
		                                        sheetIndex,
		                                        titlesInFirstRow,
		                                        resolvedRange,
		                                        sampleSize);

		        boolean dataLoaded = sampleData.loadData(state.errorHandler);
		        if (!dataLoaded)
		        {
		            return;
		        }

		        RawDataAnalyzer analyzer = new RawDataAnalyzer();
		        // The inferred schema has one column per sampled column, each with a type and a
		        // date format, and it drives both loader.prepare and the per-cell conversion.
		        ArrayList<TableSchemaColumn> schema = analyzer.inferTypes(sampleData, sampleSize, null);

		        // A null row buffer means the loader has reported its own error.
		        IDataRow dataRow = state.loader.prepare(schema, state.context, state.errorHandler);
		        if (dataRow == null)
		        {
		            return;
		        }

		        // The types and date formats are copied into arrays indexed by column, so each row
		        // conversion is a plain array lookup.
		        int colCount = schema.size();
		        DashboardDataType columnTypes[] = new DashboardDataType[colCount];
		        String dateFormats[] = new String[colCount];
		        for (int c = 0; c < colCount; ++c)
		        {
		            columnTypes[c] = schema.get(c).getType();
		            dateFormats[c] = schema.get(c).getDateFormat();
		        }

		        // maxRows stays 0 when the request has no limit, and XlsxExcelParserDataLoader
		        // treats 0 as unlimited.
		        int maxRows = 0;
		        if (!NativeDataLayerUtility.isNullInt(state.request.getMaxRows()))
		        {
		            maxRows = NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
		        }

		        // The data loader below is built with its labels flag false, so the header row is
		        // dropped here by moving the range start down by one row.
		        if (resolvedRange != null && titlesInFirstRow)
		        {
		            // skip column names
		            resolvedRange = resolvedRange.rangeByMovingInitialRowBy(1);
		        }

		        if (!state.task.getIsCancelled())
		        {
		            state.parserDataLoader = new XlsxExcelParserDataLoader(book,
		                                             sheetIndex,
		                                             resolvedRange,
		                                             false,
		                                             false,
		                                             columnTypes,
		                                             dateFormats,
		                                             maxRows,
		                                             state.loader,
		                                             dataRow);
		            if (state.task.getIsCancelled())
		            {
		                return;
		            }
		            // start runs synchronously on this executor thread. It reads the whole sheet
		            // and then calls either handler or errorHandler.
		            state.parserDataLoader.start(state.handler, state.errorHandler);
		        }
			}
		}, state.errorHandler);

        return state.task;
    }

    /**
     * Per-call state for getRangesInSheet. The cancel block reads tabularData to stop a load that
     * is in progress.
     */
    class GetRangesInSheetState
    {
        public String resourceCacheKey;
        public Calendar createdAfter;
        public InputStream stream;
        public String sheetName;
        public XlsxTabularData tabularData;
        
        public TaskHandle task;
        public DataLayerListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
    }

    /**
     * Loads the named sheet with no range and no titles, lets RawDataAnalyzer split it into data
     * ranges, and passes the list of ExcelRange values to handler.
     */
    public TaskHandle getRangesInSheet(IDataLayerContext context, ResourceInfo resourceInfo, String resourceCacheKey, Calendar createdAfter, InputStream stream, String sheetName, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetRangesInSheetState state = new GetRangesInSheetState();
        state.resourceCacheKey = resourceCacheKey;
        state.createdAfter = createdAfter;
        state.stream = stream;
        state.sheetName = sheetName;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        // A null stream is reported synchronously. The handle returned in that case has no cancel
        // block and no work behind it.
        if (state.stream == null)
        {
            state.errorHandler.invoke(new ReportPlusError("Input stream for Excel file expected."));
            return new TaskHandle();
        }

        state.tabularData = null;

        state.task = new TaskHandle(new DataLayerAsyncBlock() {
			@Override
			public void invoke() 
			{
		        if (state.tabularData != null)
		        {
		            state.tabularData.cancel();
		        }				
			}
		});

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			@Override
			public void invoke() 
			{
		        XlsxBook book = XlsxBook.createFromStream(state.resourceCacheKey, 
				        		          state.createdAfter,
				        		          state.stream, new ErrorBlock() {
							@Override
							public void invoke(CPError e) 
							{
								state.errorHandler.invoke(ReportPlusError.createError(e));								
							}
						});

		        if (book == null)
		        {
		            return;
		        }

		        int sheetIndex = book.getIndexOfSheetWithName(state.sheetName);

		        if (sheetIndex == -1)
		        {
		        	state.errorHandler.invoke(new ReportPlusError("Sheet " + state.sheetName + " not found."));
		            return;
		        }

		        state.tabularData = new XlsxTabularData(book, sheetIndex, false, null, 0);
		        boolean dataLoaded = state.tabularData.loadData(state.errorHandler);

		        // A load that was cancelled returns silently, with neither handler nor
		        // errorHandler called.
		        if (!dataLoaded || state.task.getIsCancelled())
		        {
		            return;
		        }

		        ArrayList ranges = new ArrayList();
		        RawDataAnalyzer analyzer = new RawDataAnalyzer();
		        ArrayList resultRanges = analyzer.getDataRanges(state.tabularData);
		        for (int i = 0; i < resultRanges.size(); ++i)
		        {
		        	CellsRange r = (CellsRange) resultRanges.get(i);
		            // The analyzer works on a structure where y comes first, so each range is
		            // converted and then swapped, in the same way as getSuggestedRange.
		            ExcelRange range = createExcelRange(r).swap();
		            ranges.add(range);
		        }

		        state.handler.invoke(ranges);
		        
			}        	
        }, state.errorHandler);
        
		return state.task;
    }

    class GetSheetNamesState
    {
        public String resourceCacheKey;
        public Calendar createdAfter;
        public InputStream stream;
        public DataLayerListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
    }

    /**
     * Lists the sheet names in index order from 0 to the sheet count; a book with no sheets yields
     * an empty list and not an error.
     */
    public TaskHandle getSheetNames(IDataLayerContext context, ResourceInfo resourceInfo, String resourceCacheKey, Calendar createdAfter, InputStream stream, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetSheetNamesState state = new GetSheetNamesState();
        state.resourceCacheKey = resourceCacheKey;
        state.createdAfter = createdAfter;
        state.stream = stream;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        if (state.stream == null)
        {
            state.errorHandler.invoke(new ReportPlusError("Input stream for Excel file expected."));
            return new TaskHandle();
        }

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			@Override
			public void invoke() 
			{
				XlsxBook book = XlsxBook.createFromStream(state.resourceCacheKey, 
		                		          state.createdAfter, 
		                		          state.stream, new ErrorBlock() {
		 							@Override
		 							public void invoke(CPError e) 
		 							{
		 								state.errorHandler.invoke(ReportPlusError.createError(e));								
		 							}
		 						});
				        
				if (book == null)
				{
				    return;
				}

				ArrayList sheetNames = new ArrayList();

				int sheetCount = book.getSheetCount();
				for (int i = 0; i < sheetCount; ++i)
				{
				    String name = book.getNameOfSheetAtIndex(i);
				    sheetNames.add(name);
				}

				state.handler.invoke(sheetNames);				
			}
        }, state.errorHandler);
        
		return new TaskHandle();
    }

    class GetNamedRangesState
    {
        public String resourceCacheKey;
        public Calendar createdAfter;
        public InputStream stream;
        public String sheetName;
        public DataLayerListSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
    }

    /**
     * Collects every defined name whose cell range lies on the given sheet and passes them to
     * handler as ExcelRangeWithName values. Names without a cell range are skipped.
     */
    public TaskHandle getNamedRanges(IDataLayerContext context, ResourceInfo resourceInfo, String resourceCacheKey, Calendar createdAfter, InputStream stream, String sheetName, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        final GetNamedRangesState state = new GetNamedRangesState();
        state.resourceCacheKey = resourceCacheKey;
        state.createdAfter = createdAfter;
        state.stream = stream;
        state.sheetName = sheetName;
        state.handler = handler;
        state.errorHandler = errorHandler;
        
        if (state.stream == null)
        {
            state.errorHandler.invoke(new ReportPlusError("Input stream for Excel file expected."));
            return new TaskHandle();
        }

        context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock() {
			@Override
			public void invoke() 
			{
                XlsxBook book = XlsxBook.createFromStream(state.resourceCacheKey, 
    	        		              state.createdAfter, 
    	        		              state.stream, new ErrorBlock() {
			   							@Override
			   							public void invoke(CPError e) 
			   							{
			   								state.errorHandler.invoke(ReportPlusError.createError(e));								
			   							}
			   						});

		        if (book == null)
		        {
		            return;
		        }

		        ArrayList ranges = book.getNamedRanges();
		        ArrayList namedRangesInSheet = new ArrayList();

		        for (int i = 0; i < ranges.size(); ++i)
		        {
		        	XlsxDefinedName definedName = (XlsxDefinedName) ranges.get(i);
		            XlsxAdjacentCellRange cellRange = definedName.cellRange();

		            // The sheet match uses String.equals, so it is case-sensitive, and a null
		            // sheetName matches nothing.
		            if (cellRange != null && cellRange.getSheetName().equals(state.sheetName))
		            {
		            	ExcelRangeWithName namedRange = new ExcelRangeWithName();
		                namedRange.setName(definedName.getName());
		                namedRange.setExcelRange(new ExcelRange());
		                // The coordinates are copied straight from the parser range without any
		                // swap, unlike the ranges that come from the analyzer.
		                namedRange.getExcelRange().setLocationX(cellRange.getRange().getX());
		                namedRange.getExcelRange().setLocationY(cellRange.getRange().getY());
		                namedRange.getExcelRange().setLengthX(cellRange.getRange().getLengthX());
		                namedRange.getExcelRange().setLengthY(cellRange.getRange().getLengthY());
		                namedRangesInSheet.add(namedRange);
		            }
		        }

		        state.handler.invoke(namedRangesInSheet);			
			}
        }, state.errorHandler);
        
		return new TaskHandle();
    }

    /**
     * Loads up to scanLimit rows and returns the analyzer's guess at the main table, or null when
     * the sheet cannot be loaded. Passing no error block means the load failure is not reported
     * here, and loadData reports its own "could not be read" error instead.
     */
    private ExcelRange getSuggestedRange(XlsxBook book, String sheetName, int scanLimit)
    {
        int sheetIndex = book.getIndexOfSheetWithName(sheetName);
        XlsxTabularData sampleData = new XlsxTabularData(book, sheetIndex, false, null, scanLimit);
        boolean dataLoaded = sampleData.loadData(null);
        if (!dataLoaded)
        {
            return null;
        }

        XlsxBiDimRange fullDataDimension = sampleData.getFullDataDimension();

        FindTablesCellsRange dimension = new FindTablesCellsRange(fullDataDimension.getY(), // the guesses are generated on a 2D structure, where the y goes first
                                                             fullDataDimension.getX(),
                                                             fullDataDimension.getLengthY(),
                                                             fullDataDimension.getLengthX());
        RawDataAnalyzer analyzer = new RawDataAnalyzer();
        // The analyzer returns row-first coordinates, so after conversion swap() brings the range
        // back to the X-as-column layout of the surrounding code.
        ExcelRange range = createExcelRange(analyzer.getSuggestedRange(sampleData, scanLimit, dimension));
        range = range.swap();
        return range;
    }
    
    /**
     * Copies the top-left corner and the size without changing axes. Each caller decides whether
     * the result needs swap().
     */
    private ExcelRange createExcelRange(CellsRange cellsRange)
    {
        ExcelRange range = new ExcelRange();
        range.setLocationY(cellsRange.getTopLeft().getY());
        range.setLocationX(cellsRange.getTopLeft().getX());
        range.setLengthY(cellsRange.getHeight());
        range.setLengthX(cellsRange.getWidth());
        return range;
    }    
}
