/*
 * Static helpers that turn A1-style cell references, ranges and defined-name expressions into
 * zero-based coordinates, classify number format IDs and format codes as date or time formats, and
 * convert a date pattern into an Excel number-format string. Both range parsers build on
 * getRowColForA1Reference, which writes its result into a coordinate object supplied by the
 * caller. The only shared state is a static compiled regex used to validate references.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.CPRegex;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;

public class XlsxUtility
{
    // Converts cell reference to zero based indices of row and column.
    public static void getRowColForA1Reference(String reference, XlsxCellCoordinate outCellRef)
    {
        // Column letters are read as a base-26 number where A is 1, then shifted to zero-based.
        // Example AB12: A gives 1, B gives 1*26+2 = 28, the decrement makes 27, and the remaining
        // text 12 becomes row 11. The first character is taken as a letter without a check and
        // only uppercase A to Z continue the run, so dollar signs must be removed beforehand.
        int col = 0;
        int i = 0;
        
        int ch = NativeStringUtility.charAt(reference, 0);
        do
        {
            col *= ('Z' - 'A' + 1);
            col += ch - 'A' + 1;
            
            i++;
            if (i < reference.length())
            {
                ch = NativeStringUtility.charAt(reference, i);
            }
            else
            {
                break;
            }
        } while (ch >= 'A' && ch <= 'Z');
        
        col--;
        
        // Everything after the last letter is the one-based row number, lowered to zero-based
        // below.
        String rowNumber = NativeStringUtility.substringToIndex(reference, i, reference.length());
        int row = NativeStringUtility.convertToInt(rowNumber, 0) - 1;
        outCellRef.setRow(row);
        outCellRef.setColumn(col);
    }
    
    /**
     * Lookups against fixed built-in numFmtId values only; no workbook data is consulted.
     */
    public static boolean isStandardDateFormatCellStyle(int numFmtId)
    {
        return (numFmtId >= 14 && numFmtId <= 22) || numFmtId == 27 || numFmtId == 30 || numFmtId == 36 || numFmtId == 50 || numFmtId == 57;
    }
    
    public static boolean isStandardDateTimeFormatCellStyle(int numFmtId)
    {
        return (numFmtId >= 18 && numFmtId <= 22) || (numFmtId >= 45 && numFmtId <= 47);
    }
    
    public static boolean isTimeFormatWithDate(int numFmtId)
    {
        return numFmtId == 22;
    }
    
    public static boolean isCustomDateFormatCellStyle(String formatCode)
    {
        // Escapes are removed first so an escaped quote or bracket cannot open a literal or
        // section. Example: [Red]"Qty" 0 reduces to a space and 0 and is not a date, while
        // yyyy-mm-dd keeps its letters and is; only lowercase y, m, d and h count.
        if (formatCode != null)
        {
            // Remove characters escaped with a backslash
            formatCode = NativeStringUtility.regexReplace(formatCode, "\\\\.", "");
            // Remove bracketed sections (colors, locale)
            formatCode = NativeStringUtility.regexReplace(formatCode, "\\[.+?\\]", "");
            // Remove literals delimited by "
            formatCode = NativeStringUtility.regexReplace(formatCode, "\".+?\"", "");
            return (NativeStringUtility.contains(formatCode, "y") || NativeStringUtility.contains(formatCode, "m") || NativeStringUtility.contains(formatCode, "d") || NativeStringUtility.contains(formatCode, "h"));
        }
        return false;
    }
    
    // Parses an Excel range and returns the range it describes, or null if it is not valid.
    public static XlsxBiDimRange parseExcelRange(String range)
    {
        // Example B2:D10 gives rows 1 to 9 and columns 1 to 3. Each end must be one to three
        // uppercase letters and a row number without a leading zero, so $B$2, b2 or A0 give null,
        // as does a single reference with no colon.
        String[] components = NativeStringUtility.split(range, ":");
        
        if (components.length == 2)
        {
            String ref1 = components[0];
            String ref2 = components[1];
            
            if (isValidCellReference(ref1) && isValidCellReference(ref2))
            {
                XlsxCellCoordinate cellCoord1 = new XlsxCellCoordinate();
                getRowColForA1Reference(ref1, cellCoord1);
                XlsxCellCoordinate cellCoord2 = new XlsxCellCoordinate();
                getRowColForA1Reference(ref2, cellCoord2);
                
                return XlsxBiDimRange.createWithTwoCoordinates(cellCoord1.getRow(), cellCoord1.getColumn(), cellCoord2.getRow(), cellCoord2.getColumn());
            }
        }
        
        return null;
    }
    
    /**
     * Anchored at both ends, so the whole reference must match.
     */
    private static CPRegex _validCellRefRegEx = new CPRegex("^[A-Z]{1,3}[1-9][0-9]*$");
    private static boolean isValidCellReference(String cellRef)
    {
        return _validCellRefRegEx.matches(cellRef).size() == 1;
    }
    
    public static XlsxAdjacentCellRange parseNamedRangeExpression(String expression)
    {
        // Example 'My Sheet'!$A$1:$C$5 yields sheet My Sheet with rows 0 to 4 and columns 0 to 2.
        // A single-cell target, or a name containing another exclamation mark, splits into the
        // wrong number of parts and returns null.
        String[] components = NativeStringUtility.split(expression, "!");
        
        if (components.length == 2)
        {
            String sheetName = components[0];
            if (NativeStringUtility.startsWith(sheetName, "'"))
            {
                // Drops the opening quote and the final character of the name.
                sheetName = NativeStringUtility.substringToIndex(sheetName, 1, sheetName.length() - 1);
            }
            
            String biReference = components[1];
            String[] biRefComponents = NativeStringUtility.split(biReference, ":");
            
            if (biRefComponents.length == 2)
            {
                String ref1 = NativeStringUtility.replace(biRefComponents[0], "$", "");
                String ref2 = NativeStringUtility.replace(biRefComponents[1], "$", "");
                // One coordinate object is reused, so each call's row and column are copied out
                // before the next call overwrites them.
                XlsxCellCoordinate cellCoord = new XlsxCellCoordinate();
                
                getRowColForA1Reference(ref1, cellCoord);
                
                int r1 = cellCoord.getRow();
                int c1 = cellCoord.getColumn();
                
                getRowColForA1Reference(ref2, cellCoord);
                
                int r2 = cellCoord.getRow();
                int c2 = cellCoord.getColumn();
                
                // There is no regex check here; negative indices are the only reason to reject the
                // references.
                if (r1 >= 0 && c1 >= 0 && r2 >= 0 && c2 >= 0)
                {
                    XlsxBiDimRange range = XlsxBiDimRange.createWithTwoCoordinates(r1, c1, r2, c2);
                    
                    return new XlsxAdjacentCellRange(sheetName, range);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Tests membership in fixed built-in ID ranges only; any ID outside them returns false.
     */
    public static boolean isStandardFormatCellStyle(int numFmtId)
    {
        return (numFmtId >= 0 && numFmtId <= 4) || (numFmtId >= 9 && numFmtId <= 22) || numFmtId == 27 || numFmtId == 30
        || (numFmtId >= 36 && numFmtId <= 40) || (numFmtId >= 44 && numFmtId <= 50) || numFmtId == 57 || (numFmtId >= 59 && numFmtId <= 62) || (numFmtId >= 67 && numFmtId <= 70);
    }
    
    /**
     * Walks the pattern once, copying quoted text as a literal and translating each run of
     * identical letters as a unit. Example with quarter 3: dd/MM/yyyy HH:mm tt QQ becomes
     * dd/mm/yyyy hh:mm AM/PM "Q3".
     */
    public static String translateDateFormatToExcel(String format, int quarter, int semester)
    {
        String correctedFormat = "";
        int length = format.length();
        boolean inQuotes = false;
        char quoteChar = 0x0;
        
        for(int i = 0; i < length; i++)
        {
            char currentChar = format.charAt(i);
            
            // Either quote kind opens a literal, but the output always delimits with double
            // quotes; a quote of the other kind inside the literal is written as a single quote.
            if (currentChar == '\'' || currentChar == '"')
            {
                if (inQuotes) 
                {
                    if (currentChar != quoteChar)
                    {
                        correctedFormat += '\'';
                        continue;
                    }
                    else
                    {
                        inQuotes = false;
                        quoteChar = 0x0;
                    }
                }
                else if (!inQuotes)
                {
                    inQuotes = true;
                    quoteChar = currentChar;
                }
                correctedFormat += "\"";
            }
            else if (inQuotes)
            {
                correctedFormat += currentChar;
            }
            else
            {
                int count = 1;
                // Moves i to the last character of the run, so the validity check below scans from
                // the run's end.
                while (i + 1 < length && format.charAt(i + 1) == currentChar) { i++; count++; }
                
                // Runs that fail the check add nothing: a letter outside the supported set removes
                // the whole token between separators, e.g. ddx produces no output at all.
                if (isValidFormatSequence(currentChar, format, i))
                {
                    switch(currentChar)
                    {
                        case 'd':
                        case 'D':
                            // Counts above each maximum clamp to it, so ddddd becomes dddd.
                            correctedFormat += count > 4 ?
                            "dddd"
                            :
                            CPStringUtility.repeat("d", Math.min(count, 4));
                            break;
                        case 'M':
                        case 'm':
                            correctedFormat += count > 5 ?
                            "mmmmm"
                            :
                            CPStringUtility.repeat("m", Math.min(count, 5));
                            break;
                        case 'y':
                        case 'Y':
                            correctedFormat += count > 4 ?
                            "yyyy"
                            :
                            CPStringUtility.repeat("y", Math.min(count, 4));
                            break;
                        case 'h':
                        case 'H':
                            correctedFormat += count > 2 ? 
                            "hh" 
                            : 
                            CPStringUtility.repeat("h", Math.min(count, 2));
                            break;
                        case 's':
                        case 'S':
                            correctedFormat += count > 2 ? 
                            "ss" 
                            : 
                            CPStringUtility.repeat("s", Math.min(count, 2));
                            break;
                        case 't':
                        case 'T':
                            // Only a pair converts; a single t or a longer run is dropped.
                            correctedFormat += count == 2 ?
                            "AM/PM"
                            :
                            "";
                            break;
                        case 'W':
                            // WW inserts the given semester as a quoted literal, e.g. semester 2
                            // gives "H2".
                            correctedFormat += count == 2 ?
                            "\"H" + semester + "\""
                            :
                            "";
                            break;
                        case 'Q':
                            correctedFormat += count == 2 ?
                            "\"Q" + quarter + "\""
                            :
                            "";
                            break;
                        default:
                            // Reached only for separators, since every supported letter has its
                            // own case; a run of them collapses to one, so -- becomes -.
                            correctedFormat += CPStringUtility.repeat(NativeStringUtility.charToString(currentChar), Math.min(count, 1));
                            break;
                    }
                }
            }
        }
        
        return correctedFormat;
    }
    
    private static boolean isValidFormatSequence(char character, String format, int index)
    {
        // Separators are accepted outright. A supported letter passes only when every other
        // character in its token, scanning both ways up to the nearest separator, is also a
        // supported letter; any other character fails.
        String endChars = ",:/-. \" '";
        String validChars = "dDmMyYhHsStTQW";
        
        if (endChars.indexOf(character) >= 0)
        {
            return true;
        }
        
        boolean isValid = validChars.indexOf(character) >= 0;
        
        if (isValid)
        {
            if (index + 1 < format.length())
            {
                for (int i = index + 1; i < format.length(); i++)
                {
                    if (endChars.indexOf(format.charAt(i)) >= 0)
                    {
                        break;
                    }
                    
                    isValid = isValid && (validChars.indexOf(format.charAt(i)) >= 0 || endChars.indexOf(format.charAt(i)) >= 0);
                }
            }
            if (index > 0)
            {
                for (int i = index - 1; i >= 0; i--)
                {
                    if (endChars.indexOf(format.charAt(i)) >= 0)
                    {
                        break;
                    }
                    isValid = isValid && (validChars.indexOf(format.charAt(i)) >= 0 || endChars.indexOf(format.charAt(i)) >= 0);
                }
            }
        }
        
        return isValid;
    }
}
