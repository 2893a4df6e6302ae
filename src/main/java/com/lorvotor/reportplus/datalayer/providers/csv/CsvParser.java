/*
 * Loads a CSV stream into an IDataLoader on the context's task executor. The encoding and
 * separator come from data source parameters or are detected. The stream is then read in 2 MB byte
 * chunks, decoded to characters and cut into lines at CR or LF. Each line goes to a CsvRowParser,
 * which writes it into one reused row. The header and the first 100 data rows are buffered so
 * endInferPhase can infer a schema, prepare the loader and replay them; later rows are appended
 * directly, and the returned TaskHandle cancels by setting a flag the read loop polls.
 */
package com.lorvotor.reportplus.datalayer.providers.csv;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.IProgressMonitor;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.RawDataAnalyzer;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.FileEncodingInfo;
import com.lorvotor.reportplus.datalayer.engine.NativeEncodingSupport;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;
import com.lorvotor.reportplus.datalayer.engine.RPDataRow;
import com.lorvotor.reportplus.datalayer.engine.RawData;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.engine.util.EngineUtility;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * CSV data parser and data loading.
 */
public class CsvParser 
{
	/**
	 * Shared by the async load and the cancel handle; cancelled is volatile because the handle's
	 * block can set it from another thread while the read loop polls it.
	 */
	class LoadDataState
	{
		public IDataLayerContext context;
		public ProviderDataRequest request;
		public NativeStreamableResource streamableResource;
		public IDataLoader loader;
		public DataLayerSuccessBlock handler;
		public DataLayerErrorBlock errorHandler;
		public volatile boolean cancelled;
		public int maxRows;
	}
	
	public TaskHandle loadData(IDataLayerContext context, 
		ProviderDataRequest request, 
		NativeStreamableResource streamableResource, 
		final IDataLoader loader,
		DataLayerSuccessBlock handler,
		DataLayerErrorBlock errorHandler)
	{
		final LoadDataState state = new LoadDataState();
		state.context = context;
		state.request = request;
		state.streamableResource = streamableResource;
		state.loader = loader;
		state.handler = handler;
		state.errorHandler = errorHandler;
		state.cancelled = false;
		// A null request limit becomes -1, and the limit checks only apply when it is above zero,
		// so 0 also means no limit.
		state.maxRows = NativeDataLayerUtility.isNullInt(state.request.getMaxRows()) ? -1 
			: NativeDataLayerUtility.unwrapInt(state.request.getMaxRows());
		
		state.context.getTaskExecutor().executeAsync(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				BaseDataSourceItem dsItem = state.request.getDataSourceItem();
				String userDateFormat = dsItem != null && dsItem.getParameters().containsKey(EngineConstants.paramDateFormat) 
					? (String)dsItem.getParameters().getObjectValue(EngineConstants.paramDateFormat) : null;
				String encodingCode = dsItem != null && dsItem.getParameters().containsKey(EngineConstants.paramEncoding) 
					? (String)dsItem.getParameters().getObjectValue(EngineConstants.paramEncoding) : null;
				FileEncodingInfo encodingInfo = null;
				// Without an encoding parameter, detection must succeed; otherwise the stream is
				// released, the error is reported and the load stops before any row is read.
				if (encodingCode == null)
				{
					// first try auto detection
					encodingInfo = NativeEncodingSupport.detectEncoding(state.streamableResource.getStream());
					if (encodingInfo == null)
					{
						state.streamableResource.finish();
						state.errorHandler.invoke(new ReportPlusError("No encoding selected or detected for CSV file"));
						state.cancelled = true;
						return;
					}
				}
				else
					encodingInfo = new FileEncodingInfo(encodingCode, false);
				char delimiter = ',';
				String userSeparator = dsItem != null && dsItem.getParameters().containsKey("Separator")
					? (String)dsItem.getParameters().getObjectValue("Separator") : null;
				// Only the first character of the Separator parameter is used, and "T" stands for
				// a tab; without the parameter, the separator is detected from the first 1024
				// decoded characters.
				if (!NativeDataLayerUtility.isEmptyValue(userSeparator))
				{
					delimiter = userSeparator.toCharArray()[0];
					if (delimiter == 'T')
						delimiter = '\t';
				}
				else
				{
					char[] buf = NativeEncodingSupport.readCharactersFromStream(state.streamableResource.getStream(), 1024, encodingInfo, true);
					delimiter = CsvDataProvider.detectCsvSeparator(buf);
				}
				
				IDataRow row = (IDataRow)new RPDataRow();
				CsvRowParser rowParser = new CsvRowParser(delimiter, row);
				int columnCount = 0;
				ArrayList inferData = new ArrayList();
				// The header is row number 0, so the infer phase buffers 101 rows: the header plus
				// 100 data rows.
				int inferRows = 100;
				boolean inferPhase = true;
				int rowNumber = -1;
				byte[] buffer = new byte[1024 * 1024 * 2];
				int cutOffBytes = 0;
				char[] partialLineBuffer = null;
				int partialLineStart = -1;
				int partialLineLen = -1;
				boolean firstBuffer = true;
				boolean maxRowsExceeded = false;
				
				try
				{
					do
					{
						// readBytes counts the cut-off bytes carried at the start of the buffer
						// plus the newly read ones; zero or less ends reading.
						int readBytes = cutOffBytes + NativeDataLayerUtility.readBuffer(state.streamableResource.getStream(), buffer, cutOffBytes, buffer.length - cutOffBytes);
						if (readBytes <= 0)
							break;
						
						int bufferStartPos = 0;
						if (firstBuffer)
						{
							firstBuffer = false;
							bufferStartPos = encodingInfo.getBOMBytesLength();
						}
						
						// The bytes of a character cut off at the end of a full chunk go in front of the next chunk
						cutOffBytes = readBytes == buffer.length ? NativeEncodingSupport.getCutOffBytesLength(buffer, bufferStartPos, readBytes - bufferStartPos, encodingInfo) : 0;
						char[] charBuffer = NativeEncodingSupport.readCharacters(buffer, bufferStartPos, readBytes - bufferStartPos - cutOffBytes, encodingInfo);
						// Moves the cut-off bytes to the start of the buffer so the next read
						// lands after them and the split character is decoded whole.
						System.arraycopy(buffer, readBytes - cutOffBytes, buffer, 0, cutOffBytes);
						int charCount = charBuffer.length;
						// A line left unterminated by the previous chunk is joined in front of the
						// new characters so it is parsed as one line.
						if (partialLineBuffer != null)
						{
							char[] newBuffer = new char[partialLineLen + charCount];
							NativeDataLayerUtility.charArrayCopy(partialLineBuffer, partialLineStart, newBuffer, 0, partialLineLen);
							NativeDataLayerUtility.charArrayCopy(charBuffer, 0, newBuffer, partialLineLen, charCount);
							charBuffer = newBuffer;
							charCount = charBuffer.length;
							partialLineBuffer = null;
							partialLineStart = -1;
							partialLineLen = -1;
						}
						
						int lineStart = 0;
						for (; ; )
						{
							// Skipping every CR and LF means CRLF pairs and blank lines produce no
							// rows.
							while (lineStart < charCount && (charBuffer[lineStart] == '\r' || charBuffer[lineStart] == '\n'))
								lineStart++;
							
							int lineEnd = lineStart;
							while (lineEnd < charCount && charBuffer[lineEnd] != '\r' && charBuffer[lineEnd] != '\n')
								lineEnd++;
							
							// With no line break before the chunk's end, the rest is kept as a
							// partial line and parsed with the next chunk or after reading ends.
							if (lineEnd == charCount)
							{
								if (lineEnd > lineStart)
								{
									partialLineBuffer = charBuffer;
									partialLineStart = lineStart;
									partialLineLen = lineEnd - lineStart;
								}
								break;
							}
							
							if (rowParser.parse(charBuffer, lineStart, lineEnd - lineStart))
							{
								rowNumber++;
								if (inferPhase)
								{
									// The parsed values are copied because the same row is cleared
									// and refilled for the next line.
									if (rowNumber <= inferRows)
									{
										inferData.add(NativeDataLayerUtility.copyList(((RPDataRow)row).getInferData()));
										row.clear();
									}
									
									// Once the header and 100 data rows are buffered, the schema
									// is inferred and the buffered rows are appended. From then
									// on, the loader's row is the parser's target.
									if (rowNumber == inferRows)
									{
										row = endInferPhase(inferData, state.loader, inferRows, state.maxRows, userDateFormat, state.context, state.errorHandler);
										if (row == null)
										{
											state.cancelled = true;
											return;
										}
										
										rowParser.setDataRow(row);
										columnCount = row.getFieldCount();
										inferPhase = false;
									}
								}
								else
								{
									// A failed append returns at once; the finally block still
									// finishes the stream, but neither finished nor the success
									// handler is called.
									if (!state.loader.appendRow(state.errorHandler))
										return;
									
									row.clear();
								}
								
								// rowNumber counts data rows because the header is 0, so maxRows 5
								// stops after the fifth data row, in either phase.
								if (state.maxRows > 0 && rowNumber >= state.maxRows)
								{
									maxRowsExceeded = true;
									break;
								}
							}
							
							lineStart = lineEnd;

							if (state.cancelled)
								break;
						}
					}
					while (!state.cancelled && !maxRowsExceeded);
				}
				finally
				{
					// The stream is finished on every exit from the read loop, including returns
					// and exceptions.
					state.streamableResource.finish();
				}
				
				// The last line of a file that does not end with a line break is parsed here,
				// unless the load stopped early.
				if (partialLineBuffer != null && !state.cancelled && !maxRowsExceeded)
				{
					if (rowParser.parse(partialLineBuffer, partialLineStart, partialLineLen))
					{
						rowNumber++;
						if (inferPhase)
							inferData.add(NativeDataLayerUtility.copyList(((RPDataRow)row).getInferData()));
						else if (!state.loader.appendRow(state.errorHandler))
							return;
						
						row.clear();
					}
				}

				// Also reached when maxRows stopped reading inside the infer phase; a file holding
				// only a header still yields a schema with no data rows.
				if (inferPhase && inferData.size() > 0)
				{
					// fewer rows than the infer limit: infer from the rows read so far
					if (!state.cancelled)
					{
						row = endInferPhase(inferData, state.loader, inferRows, state.maxRows, userDateFormat, state.context, state.errorHandler);
						if (row == null)
						{
							state.cancelled = true;
							return;
						}
					}
				}
				
				// finished is called even after a cancellation noticed between lines, while the
				// success handler runs only when the load was not cancelled.
				state.loader.finished(false, state.errorHandler);
				
				if (!state.cancelled)
					state.handler.invoke();
			}
		}, state.errorHandler);
		
		// Cancelling only sets the flag; the async block notices it after the current line and
		// stops.
		return new TaskHandle(new DataLayerAsyncBlock()
		{
			@Override
			public void invoke()
			{
				state.cancelled = true;
			}
		});
	}
	
	public TaskHandle loadData(IDataLayerContext context, 
		InputStream stream,
		IDataLoader loader,
		CsvParserSettings settings,
		IProgressMonitor progressMonitor,
		Number maxRowsW,
		DataLayerSuccessBlock handler,
		DataLayerErrorBlock errorHandler)
	{
		return null;
	}
	
	/**
	 * Treats the first buffered row as the header and infers column types from up to inferRows
	 * rows with the optional date format. The loader then prepares a row for that schema. Buffered
	 * data rows are replayed through setRowValues and appendRow, bounded by maxRows: with maxRows
	 * 5 and 101 buffered rows, rowCount is 6 and rows 1 to 5 are appended. Returns null when
	 * prepare or any append fails, which the caller treats as a stop.
	 */
	private IDataRow endInferPhase(ArrayList inferData, final IDataLoader loader, int inferRows, int maxRows,
		String userDateFormat,
		IDataLayerContext context,
		DataLayerErrorBlock errorHandler)
	{
		RawData rawData = new RawData(inferData, CsvParser.getHeaders((ArrayList)(inferData.get(0))), true);
		RawDataAnalyzer analyzer = new RawDataAnalyzer();
		ArrayList<TableSchemaColumn> schema = analyzer.inferTypes(rawData, inferRows, userDateFormat);
		IDataRow row = loader.prepare(schema, context, errorHandler);
		if (row == null)
		{
			return null;
		}

		int colCount = schema.size();

		int rowCount = maxRows > 0 ? Math.min(maxRows + 1, inferData.size()) : inferData.size();
		for (int i = 1; i < rowCount; i++) // skip headers
		{
			ArrayList values = (ArrayList)inferData.get(i);
			setRowValues(values, row, colCount);

			if (!loader.appendRow(errorHandler))
			{
				return null;
			}

			row.clear();
		}
		
		return row;
	}
	
	/**
	 * Writes values by position into the first colCount fields; a short line leaves the remaining
	 * fields null, and extra values are ignored.
	 */
	private void setRowValues(ArrayList values, IDataRow row, int colCount)
	{
		for (int c = 0; c < colCount; c++)
		{
			String value = c < values.size() ? (String)values.get(c) : null;
			row.setStringValue(c, value);
		}
	}
	
	/**
	 * Builds column names from header values: an empty or null name becomes "COL " plus its column
	 * index, and a name already used (compared in lower case) gets "_2", "_3" and so on. For
	 * example, Name, empty, name, empty gives Name, COL 1, name_2, COL 3.
	 */
	public static ArrayList getHeaders(ArrayList values)
	{
		ArrayList result = new ArrayList();
		ArrayList usedNames = new ArrayList();
		int headerCount = values.size();
		for (int col = 0; col < headerCount; col++)
		{
			String header = (String)values.get(col);
			String h = StringHelper.isNullOrEmpty(header) ? "COL " + result.size() : header;
			int i = 2;
			String c = h;
			while (usedNames.contains(StringHelper.toLowerCaseInvariant(c)))
			{
				c = h + "_" + i;
				i++;
			}
			result.add(c);
			usedNames.add(StringHelper.toLowerCaseInvariant(c));
		}
		
		return result;
	}
	
	/**
	 * Creates a fresh row whose field layout comes from the metadata derived from the schema.
	 */
	public static IDataRow dataRowForCsvLoaders(ArrayList<TableSchemaColumn> schema)
	{
		return new RPDataRow(EngineUtility.getMetadataFromSchema(schema));
	}
}
