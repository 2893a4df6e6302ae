/*
 * Streams one sheet entry of a workbook archive in two XML passes and reports what it finds to a
 * delegate. read first calls readSheetDimension, which parses the entry with a dimension parser,
 * then passes that range to the delegate's didStartSheet. Unless abortReading was called
 * meanwhile, read then reopens the entry and parses it again with XlsxSheetPushParser, which is
 * handed the delegate. _currentParser holds whichever parser is running so abortReading can stop
 * it, and errors from opening or parsing are logged and kept for getReadError. The delegate field
 * is read when read runs, so set it beforehand to receive events.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.ErrorBlock;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.NativeXmlPushParser;
import com.lorvotor.controls.XmlPushEventHandler;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.io.InputStream;

// Reads the data of a sheet in a Excel 2007 workbook by streaming it.
public class XlsxStreamReader
{
    private ZipStreamReader _zipReader;
    private String _sheetEntryPath;
    private XlsxBook _book;
    /**
     * Holds the parser of the pass that is currently running so abortReading can stop it; null
     * between passes and after each pass returns.
     */
    private XmlPushEventHandler _currentParser;
    /**
     * Set by abortReading and cleared at the start of read, so an abort requested before read is
     * called does not carry over into it.
     */
    private boolean _aborted;
    
    // A delegate that will receive reader events
    public XlsxStreamReaderDelegate delegate;
    
    /**
     * Last error reported while opening or parsing the sheet entry; read never clears it, so a
     * value can remain from an earlier call.
     */
    private CPError _readError;
    public CPError getReadError()
    {
        return _readError;
    }
    private CPError setReadError(CPError value)
    {
        _readError = value;
        return value;
    }
    
    public XlsxStreamReader(ZipStreamReader zipReader, String sheetEntryPath, XlsxBook book)
    {
        _zipReader = zipReader;
        _sheetEntryPath = sheetEntryPath;
        _book = book;
    }
    
    /**
     * Mutable holder so the anonymous completion callback can report success, since a captured
     * local boolean could not be assigned from inside it.
     */
    class ReadState
    {
        public boolean success;
    }
    
    // Starts reading the contents of the sheet
    public boolean read()
    {
        final ReadState state = new ReadState();
        _aborted = false; // reset the flag
        state.success = false;
        
        // First pass: only the extent of the sheet is read, so the delegate can size its storage
        // before any cell arrives; null when the entry could not be opened or parsed.
        XlsxBiDimRange dimension = readSheetDimension();
        
        if (delegate != null)
        {
            // No sheet name is passed here, only the dimension found by the first pass.
            delegate.didStartSheet(null, dimension);
            // The delegate may call abortReading from inside didStartSheet; checking here skips
            // the second, full pass.
            if (_aborted)
            {
                return false;
            }
        }
        
        // doc entry
        InputStream sheetDocStream = _zipReader.getStreamForEntry(_sheetEntryPath, new ErrorBlock ()
        {
            public void invoke(CPError e)
            {
                XlsxBook.logError("Error parsing sheet", e);
                setReadError(e);
            }
        });
        
        if (sheetDocStream != null)
        {
            try
            {
                // The sheet parser receives the delegate directly and reports rows and cells to it
                // while parsing.
                final XlsxSheetPushParser parser = new XlsxSheetPushParser(_book, delegate);
                _currentParser = parser;
                NativeXmlPushParser.parseFromStream(sheetDocStream, parser, new ExecutionBlock ()
                {
                    public void invoke()
                    {
                        state.success = true;
                    }
                },
                new ErrorBlock ()
                {
                    public void invoke(CPError e)
                    {
                        XlsxBook.logError("Error parsing sheet", e);
                        setReadError(e);
                    }
                });
                _currentParser = null;
            }
            finally
            {
                NativeDataLayerUtility.closeStream(sheetDocStream);
            }
        }
        
        
        // True only when the completion callback ran during parseFromStream and no abort was
        // requested; an aborted read returns false even if the parser finished.
        return state.success && !_aborted;
    }
    
    class ReadSheetDimensionState
    {
        public XlsxBiDimRange dimension;
        public XlsxSheetDimensionPushParser parser;
    }
    
    /**
     * Parses the whole sheet entry with the dimension parser and returns its result once parsing
     * completes; a missing entry or parse error yields null, with the error stored as the read
     * error.
     */
    private XlsxBiDimRange readSheetDimension()
    {
        final ReadSheetDimensionState state = new ReadSheetDimensionState();
        state.dimension = null;
        
        // doc entry
        InputStream sheetDocStream = _zipReader.getStreamForEntry(_sheetEntryPath, new ErrorBlock ()
        {
            public void invoke(CPError e)
            {
                XlsxBook.logError("Error reading sheet dimension", e);
                setReadError(e);
            }
        });
        
        if (sheetDocStream != null)
        {
            try
            {
                state.parser = new XlsxSheetDimensionPushParser();
                _currentParser = state.parser;
                NativeXmlPushParser.parseFromStream(sheetDocStream, state.parser, new ExecutionBlock ()
                {
                    public void invoke()
                    {
                        // we finished parsing
                        state.dimension  = state.parser.getDimension();
                    }
                },
                new ErrorBlock ()
                {
                    public void invoke(CPError e)
                    {
                        XlsxBook.logError("Error reading sheet dimension", e);
                        setReadError(e);
                    }
                });
                _currentParser = null;
            }
            finally
            {
                NativeDataLayerUtility.closeStream(sheetDocStream);
            }
        }
        
        return state.dimension;
    }
    
    // Stops the reading process
    public void abortReading()
    {
        // The flag is set first so read returns false even if the parser finishes before it
        // notices the stop request.
        _aborted = true;
        if (_currentParser != null)
        {
            // cancel the current parsing operation
            _currentParser.stopParsing();
        }
    }
    
    // Gets whether reading has been aborted by the client
    public boolean getIsAborted()
    {
        return _aborted;
    }
}
