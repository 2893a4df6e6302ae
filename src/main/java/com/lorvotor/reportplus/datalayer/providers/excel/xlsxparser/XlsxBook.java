/*
 * Opens an xlsx package through a ZipStreamReader and reads the workbook parts needed to load
 * sheets. The constructor parses, in order, the workbook part (sheets, defined names, 1904 date
 * base), the workbook relationships, the styles (style index to number-format id, and format id to
 * format code) and the shared strings. getStreamReader joins a sheet to its relationship target to
 * open that sheet's XML. The style queries follow a cell's style index to its number-format id and
 * then to a standard or custom date classification.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.CPError;
import com.lorvotor.controls.ErrorBlock;
import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.NativeXmlPushParser;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class XlsxBook {

    public static ILogger logger = LoggerFactory.getInstance().getLogger("XlsxBook");

    public static void logError(String message, CPError e) {
        logger.error(message + " | ErrorMessage: " + e.getErrorMessage() + " | ErrorDetail: " + e.getErrorDetail());
    }


    /**
     * formatIdNotFound is returned by getFormatId for an index outside the style list. trueValue
     * and falseValue are the strings stored in the custom-date cache.
     */
    private static int formatIdNotFound = -1;
    private static String trueValue = "1";
    private static String falseValue = "0";

    private ZipStreamReader _zipReader;
    /**
     * The parsed collections below are assigned only inside the parse callbacks, so they stay null
     * when their package entry yields no stream.
     */
    private ArrayList _sheets; //XlsxSheet
    private XlsxSharedStrings _sharedStrings;
    private HashMap _workbookRelationships; //values: XlsxWorkbookRelationship
    private ArrayList _xfIndexToNumFmtId; //ArrayList<String>
    private HashMap _formatCodes; //HashMap<String, String>
    private HashMap _xfIndex2IsCustomDateFormatCache; //HashMap<String, String>
    private ArrayList _definedNames; //ArrayList<XlsxDefinedName>

    private boolean _isDate1904Based;

    private boolean setIsDate1904Based(boolean value) {
        _isDate1904Based = value;
        return value;
    }

    public boolean getIsDate1904Based() {
        return _isDate1904Based;
    }

    /**
     * These holder classes give anonymous callbacks a mutable object to read from or write to.
     */
    static class CreateFromStreamState {
        public ErrorBlock errorBlock;
    }

    /**
     * The book is returned even when loading reported an error. The wrapper forwards that error
     * only when errorBlock is not null, so callers must check the error they receive rather than
     * the return value.
     */
    public static XlsxBook createFromStream(String cacheKey, Calendar cacheCreatedAfter, InputStream stream, ErrorBlock errorBlock) {
        final CreateFromStreamState state = new CreateFromStreamState();
        state.errorBlock = errorBlock;

        XlsxBook book = new XlsxBook(stream, new ErrorBlock() {
            @Override
            public void invoke(CPError e) {

                if (state.errorBlock != null)
                    state.errorBlock.invoke(e);
            }
        });

        return book;
    }

    class InitState {
        public CPError error;
    }

    /**
     * Every parse step shares errorHandler, which keeps only the latest error, so a later failure
     * replaces an earlier one. The caller's block is invoked at most once, after all steps have
     * run, and is called without a null check.
     */
    private XlsxBook(InputStream stream, ErrorBlock errorBlock) {

        final InitState state = new InitState();

        _zipReader = new ZipStreamReader(stream);

        // The cache is created before parsing, so the style queries can use it whenever
        // _xfIndexToNumFmtId is set.
        _xfIndex2IsCustomDateFormatCache = new HashMap<String, String>();

        state.error = null;

        ErrorBlock errorHandler = new ErrorBlock() {
            @Override
            public void invoke(CPError e) {
                state.error = e;
            }
        };

        parseWorkbook(errorHandler);
        parseWorkbookRelationships(errorHandler);
        parseStyles(errorHandler);
        _sharedStrings = XlsxSharedStrings.create(_zipReader, errorHandler);

        if (state.error != null)
            errorBlock.invoke(state.error);

    }

    class ParseWorkbookState {
        public XlsxWorkbookPushParser parser;
        public ErrorBlock errorBlock;
    }

    private void parseWorkbook(ErrorBlock errorBlock) {

        final ParseWorkbookState state = new ParseWorkbookState();

        state.errorBlock = errorBlock;

        // A missing entry gives a null stream and the parse is skipped. The error block is passed
        // along, so the reader can report the missing entry itself.
        InputStream stream = _zipReader.getStreamForEntry("xl/workbook.xml", state.errorBlock);
        if (stream != null) {
            try {
                state.parser = new XlsxWorkbookPushParser();

                NativeXmlPushParser.parseFromStream(stream, state.parser, new ExecutionBlock() {
                    @Override
                    public void invoke() {
                        // These fields are replaced only in the completion callback, so a failed
                        // parse leaves them as they were and only logs and reports the error.
                        _sheets = state.parser.getSheets();
                        _definedNames = state.parser.getDefinedNames();

                        setIsDate1904Based(state.parser.getIsDate1904Based());
                    }
                }, new ErrorBlock() {
                    @Override
                    public void invoke(CPError e) {

                        logError("Error parsing workbook", e);

                        if (state.errorBlock != null)
                            state.errorBlock.invoke(e);
                    }
                });

            } finally {
                // The entry stream is closed in finally, whether parsing completes, reports an
                // error or throws.
                NativeDataLayerUtility.closeStream(stream);
            }

        }
    }

    class ParseWorkbookRelationshipsState {
        public XlsxWorkbookRelationshipsPushParser parser;
        public ErrorBlock errorBlock;
    }

    private void parseWorkbookRelationships(ErrorBlock errorBlock) {

        final ParseWorkbookRelationshipsState state = new ParseWorkbookRelationshipsState();

        state.errorBlock = errorBlock;

        InputStream stream = _zipReader.getStreamForEntry("xl/_rels/workbook.xml.rels", state.errorBlock);
        if (stream != null) {
            try {
                state.parser = new XlsxWorkbookRelationshipsPushParser();

                NativeXmlPushParser.parseFromStream(stream, state.parser, new ExecutionBlock() {
                    @Override
                    public void invoke() {
                        _workbookRelationships = state.parser.getRelationships();
                    }
                }, new ErrorBlock() {
                    @Override
                    public void invoke(CPError e) {

                        logError("Error parsing workbook relationships", e);

                        if (state.errorBlock != null)
                            state.errorBlock.invoke(e);
                    }
                });

            } finally {
                NativeDataLayerUtility.closeStream(stream);
            }
        }

    }

    class ParseStylesState {
        public XlsxStylesPushParser parser;
        public ErrorBlock errorBlock;
    }


    private void parseStyles(ErrorBlock errorBlock) {

        final ParseStylesState state = new ParseStylesState();

        state.errorBlock = errorBlock;

        // Style data feeds every style query below: _xfIndexToNumFmtId maps a style index to a
        // format id string, and _formatCodes maps that id to a format code.
        InputStream stream = _zipReader.getStreamForEntry("xl/styles.xml", state.errorBlock);
        if (stream != null) {
            try {

                state.parser = new XlsxStylesPushParser();

                NativeXmlPushParser.parseFromStream(stream, state.parser, new ExecutionBlock() {
                    @Override
                    public void invoke() {

                        _xfIndexToNumFmtId = state.parser.getXfIndexToNumFmtId();
                        _formatCodes = state.parser.getFormatCodes();

                    }
                }, new ErrorBlock() {
                    @Override
                    public void invoke(CPError e) {

                        logError("Error parsing styles", e);

                        if (state.errorBlock != null)
                            state.errorBlock.invoke(e);
                    }
                });

            } finally {
                NativeDataLayerUtility.closeStream(stream);
            }
        }

    }

    public String getSharedString(int index) {
        return _sharedStrings.stringAtIndex(index);
    }

    /**
     * sheetIndex must be in range, because ArrayList.get throws otherwise. Returns null when the
     * sheet's relationship id has no entry. Relative relationship targets are resolved against
     * "xl/", and targets beginning with "/" against the package root.
     */
    public XlsxStreamReader getStreamReader(int sheetIndex) {

        XlsxSheet sheet = (XlsxSheet) _sheets.get(sheetIndex);

        if (sheet != null) {
            XlsxWorkbookRelationship relationship = (XlsxWorkbookRelationship) _workbookRelationships.get(sheet.getRelationshipId());

            // For example, target "worksheets/sheet1.xml" opens "xl/worksheets/sheet1.xml", and
            // "/xl/worksheets/sheet2.xml" opens "xl/worksheets/sheet2.xml".
            if (relationship != null)
                return new XlsxStreamReader(_zipReader, relationship.getTarget().startsWith("/") ? relationship.getTarget().substring(1) : "xl/" + relationship.getTarget(), this);
        }

        return null;
    }

    public int getSheetCount() {
        if (_sheets != null)
            return _sheets.size();
        return 0;
    }

    /**
     * Uses a linear scan with case-sensitive equals and returns the first matching position, or -1
     * when no sheet has that name.
     */
    public int getIndexOfSheetWithName(String sheetName) {

        for (int i = 0; i < _sheets.size(); i++) {
            XlsxSheet sheet = (XlsxSheet) _sheets.get(i);

            if (sheet.getName().equals(sheetName))
                return i;
        }

        return -1;
    }

    public String getNameOfSheetAtIndex(int sheetIndex) {

        XlsxSheet sheet = (XlsxSheet) _sheets.get(sheetIndex);

        return sheet.getName();
    }

    /**
     * -1 and indexes past the style list both give false rather than failing.
     */
    public boolean isStandardDateFormatCellStyle(int xfIndex) {

        if (xfIndex != -1 && xfIndex < _xfIndexToNumFmtId.size())
            return XlsxUtility.isStandardDateFormatCellStyle(getFormatId(xfIndex));

        return false;
    }

    public boolean isStandardDateTimeFormatCellStyle(int xfIndex) {

        if (xfIndex != -1 && xfIndex < _xfIndexToNumFmtId.size())
            return XlsxUtility.isStandardDateTimeFormatCellStyle(getFormatId(xfIndex));

        return false;
    }

    public boolean isCustomDateFormatCellStyle(int xfIndex) {

        if (xfIndex != -1 && xfIndex < _xfIndexToNumFmtId.size()) {
            // results are cached per style index
            String cachedValue = (String) _xfIndex2IsCustomDateFormatCache.get(Integer.toString(xfIndex));
            // Results are cached per style index under the decimal string of the index. When the
            // format id has no format code, nothing is cached and false is returned, so the lookup
            // runs again on the next call.
            if (cachedValue != null) {
                return cachedValue.equals(trueValue);
            } else {
                String numFmtId = (String) _xfIndexToNumFmtId.get(xfIndex);
                String formatCode = getFormatCodeWithId(numFmtId);

                if (formatCode != null) {
                    boolean isCustomDate = XlsxUtility.isCustomDateFormatCellStyle(formatCode);
                    _xfIndex2IsCustomDateFormatCache.put(Integer.toString(xfIndex), isCustomDate ? trueValue : falseValue);
                    return isCustomDate;
                }
            }
        }

        return false;
    }

    public String getCustomDateFormatWithCellStyle(int xfIndex) {

        if (xfIndex != -1 && xfIndex < _xfIndexToNumFmtId.size()) {
            String numFmtId = (String) _xfIndexToNumFmtId.get(xfIndex);
            return getFormatCodeWithId(numFmtId);
        }

        return null;
    }

    /**
     * Only indexes inside the list are read. The stored id text is converted with formatIdNotFound
     * as the second argument to convertToInt.
     */
    public int getFormatId(int xfIndex) {

        if (xfIndex >= 0 && xfIndex < _xfIndexToNumFmtId.size()) {
            String formatId = (String) _xfIndexToNumFmtId.get(xfIndex);
            return NativeStringUtility.convertToInt(formatId, XlsxBook.formatIdNotFound);
        }

        return XlsxBook.formatIdNotFound;
    }

    private String getFormatCodeWithId(String numFmtId) {
        return (String) _formatCodes.get(numFmtId);
    }

    /**
     * Uses a linear scan with case-sensitive equals over the defined names; the first match wins,
     * and null is returned when none matches.
     */
    public XlsxDefinedName getNamedRange(String name) {

        for (int i = 0; i < _definedNames.size(); i++) {
            XlsxDefinedName definedName = (XlsxDefinedName) _definedNames.get(i);
            if (definedName.getName().equals(name))
                return definedName;
        }

        return null;
    }

    public ArrayList getNamedRanges() {

        return NativeDataLayerUtility.copyList(_definedNames);
    }

    public boolean isStandardFormatCellStyle(int xfIndex) {

        return XlsxUtility.isStandardFormatCellStyle(getFormatId(xfIndex));
    }

    /**
     * Standard formats are classified by format id alone; any other style is classified by
     * inspecting its custom format code, which is cached.
     */
    public boolean isDateFormatCellStyle(int xfidex) {

        return isStandardFormatCellStyle(xfidex) ? isStandardDateFormatCellStyle(xfidex) :
                isCustomDateFormatCellStyle(xfidex);
    }
}
