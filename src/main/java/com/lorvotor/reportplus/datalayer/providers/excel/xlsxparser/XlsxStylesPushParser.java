/*
 * Collects number-format data from a workbook styles XML document as push-parser events arrive.
 * startElement and endElement track element depth, with the root at 0, and raise a flag while
 * inside a depth-1 cellXfs or numFmts element. Their depth-2 xf and numFmt children are then read
 * from attributes alone. After parsing, callers read the list of format IDs per cell style and the
 * map of custom format codes through the getters.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.XmlPushEventHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class XlsxStylesPushParser extends XmlPushEventHandler
{
    /**
     * Starts at -1 so the first startElement, the root, brings it to 0.
     */
    private int _depth = -1;    
    private boolean _readingNode_cellXfs;
    private boolean _readingNode_numFmts;
    
    // Maps the index of a cell style to the ID of the number format applied to it
    private ArrayList _xfIndexToNumFmtId;
    public ArrayList getXfIndexToNumFmtId()
    {
        return _xfIndexToNumFmtId;
    }
    private ArrayList setXfIndexToNumFmtId(ArrayList value)
    {
        _xfIndexToNumFmtId = value;
        return value;
    }
    
    private ArrayList _numFmts;
    public ArrayList getNumFmts()
    {
        return _numFmts;
    }
    private ArrayList setNumFmts(ArrayList value)
    {
        _numFmts = value;
        return value;
    }
    
    /**
     * Keyed by the numFmtId attribute string with the formatCode string as value; a later numFmt
     * with the same ID replaces the earlier entry.
     */
    private HashMap _formatCodes;
    public HashMap getFormatCodes()
    {
        return _formatCodes;
    }
    private HashMap setFormatCodes(HashMap value)
    {
        _formatCodes = value;
        return value;
    }
    
    public XlsxStylesPushParser()
    {
        setXfIndexToNumFmtId(new ArrayList());
        setNumFmts(new ArrayList());
        setFormatCodes(new HashMap());
    }
    
    /**
     * Text content is not needed, because every value here comes from attributes.
     */
    public void readTextValue(String text)
    {
    
    }
    
    public void startElement(String name, HashMap attributes)
    {
        _depth++;
        if (_depth == 1)
        {
            if (name.equals("cellXfs"))
            {
                _readingNode_cellXfs = true;
            }
            else if (name.equals("numFmts"))
            {
                _readingNode_numFmts = true;
            }
        }
        
        if (_depth == 2)
        {
            if (_readingNode_cellXfs && name.equals("xf"))
            {
                String numFmtId = (String)attributes.get("numFmtId");
                // Each xf adds exactly one String entry, even without a numFmtId, so list position
                // keeps matching the style index, e.g. the third xf is entry 2.
                if (numFmtId != null && numFmtId.length() > 0)
                {
                    getXfIndexToNumFmtId().add(numFmtId);
                }
                else
                {
                    getXfIndexToNumFmtId().add("0"); // default to general
                }
            }
            if (_readingNode_numFmts && name.equals("numFmt"))
            {
                String numFmtIdValue = (String)attributes.get("numFmtId");
                String formatCode = (String)attributes.get("formatCode");
                // A numFmt lacking either attribute is skipped.
                if (numFmtIdValue != null && formatCode != null)
                {
                    getFormatCodes().put(numFmtIdValue, formatCode);
                }
            }
        }
    }
    
    public void endElement(String name)
    {
        // Checked before the decrement so the closing tag sees the same depth as its opening tag.
        if (_depth == 1)
        {
            if (name.equals("cellXfs"))
            {
                _readingNode_cellXfs = false;
            }
            else if (name.equals("numFmts"))
            {
                _readingNode_numFmts = false;
            }
        }
        _depth--;
    }
}
