/*
 * Extracts the sheet list, the 1904 date-system flag and the visible defined names from a workbook
 * XML document as push-parser events arrive. Depth is tracked from -1 so the root is 0; depth-1
 * sheets and definedNames elements raise flags that enable handling of their depth-2 children, and
 * workbookPr is read straight from its attributes. A defined name spans three callbacks:
 * startElement creates the entry, readTextValue stores its text as the expression, and endElement
 * appends it to the list.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.XmlPushEventHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class XlsxWorkbookPushParser extends XmlPushEventHandler
{
    /**
     * Prefix stripped from built-in names, so _xlnm.Print_Area is stored as Print_Area.
     */
    private static String builtInNamePrefix = "_xlnm.";
    private int _depth = -1;
    
    private boolean _readingNode_sheets;
    private boolean _readingNode_definedNames;
    /**
     * Non-null only between the start and end of a visible definedName; readTextValue uses it to
     * tell whether text belongs to a name.
     */
    private XlsxDefinedName _currentDefinedName;
    
    private ArrayList _sheets;
    public ArrayList getSheets()
    {
        return _sheets;
    }
    private ArrayList setSheets(ArrayList value)
    {
        _sheets = value;
        return value;
    }
    
    private boolean _isDate1904Based;
    public boolean getIsDate1904Based()
    {
        return _isDate1904Based;
    }
    private boolean setIsDate1904Based(boolean value)
    {
        _isDate1904Based = value;
        return value;
    }
    
    
    private ArrayList _definedNames;
    public ArrayList getDefinedNames()
    {
        return _definedNames;
    }
    private ArrayList setDefinedNames(ArrayList value)
    {
        _definedNames = value;
        return value;
    }
    

    
    public XlsxWorkbookPushParser()
    {
        setSheets(new ArrayList());
        setDefinedNames(new ArrayList());
    }
    
    public void startElement(String name, HashMap attributes)
    {
        _depth++;
        if (_depth == 1)
        {
            if (name.equals("sheets"))
            {
                _readingNode_sheets = true;
            }
            else if (name.equals("definedNames"))
            {
                _readingNode_definedNames = true;
            }
            else if (name.equals("workbookPr"))
            {
                String date1904 = (String)attributes.get("date1904");
                if (date1904 != null)
                {
                    // Accepts true in any letter case or 1; any other value, such as 0 or false,
                    // gives false.
                    setIsDate1904Based(date1904.toLowerCase().equals("true") || date1904.equals("1"));
                }
                else
                {
                    setIsDate1904Based(false);
                }
            }
        }
        
        if (_depth == 2)
        {
            if (_readingNode_sheets && name.equals("sheet"))
            {
                // Sheets are appended in document order; the relationship ID is looked up under
                // the literal prefixed key r:id.
                XlsxSheet sheet = new XlsxSheet();
                sheet.setName((String)attributes.get("name"));
                sheet.setSheetId((String)attributes.get("sheetId"));
                sheet.setRelationshipId((String)attributes.get("r:id"));
                getSheets().add(sheet);
            }
            
            if (_readingNode_definedNames && name.equals("definedName"))
            {
                String hidden = (String)attributes.get("hidden");
                boolean isHidden = hidden != null && hidden.equals("1");
                // Hidden names never get an entry, so their text is ignored and nothing is added
                // at their end tag.
                if (!isHidden)
                {
                    _currentDefinedName = new XlsxDefinedName();
                    String definedName = (String)attributes.get("name");
                    if (NativeStringUtility.startsWith(definedName, builtInNamePrefix))
                    {
                        definedName = NativeStringUtility.substringToIndex(definedName, builtInNamePrefix.length(), definedName.length());
                    }
                    _currentDefinedName.setName(definedName);
                }
            }
        }
    }
    
    public void endElement(String name)
    {
        if (_depth == 1)
        {
            if (name.equals("sheets"))
            {
                _readingNode_sheets = false;
            }
            else if (name.equals("definedNames"))
            {
                _readingNode_definedNames = false;
            }
        }
        // Checked before the decrement so this matches the depth the element had in startElement.
        if (_depth == 2 && _readingNode_definedNames && name.equals("definedName"))
        {
            if (_currentDefinedName != null)
            {
                getDefinedNames().add(_currentDefinedName);
                _currentDefinedName = null;
            }
        }
        _depth--;
    }
    
    public void readTextValue(String text)
    {
        if (_currentDefinedName != null)
        {
            // Each text callback replaces the expression, so the name keeps the last text
            // delivered for it.
            _currentDefinedName.setExpresion(text);
        }
    }
    
    
}
