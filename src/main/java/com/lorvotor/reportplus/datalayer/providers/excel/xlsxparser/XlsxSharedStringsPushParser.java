/*
 * Collects the text of each si element of a shared string table into a list, in document order, as
 * XML push events arrive. startElement and endElement track nesting depth, which starts at -1, so
 * the root is depth 0 and each si entry is depth 1. Text inside t elements is appended to the
 * current string unless it lies within an rPh phonetic run.
 */
package com.lorvotor.reportplus.datalayer.providers.excel.xlsxparser;

import com.lorvotor.controls.XmlPushEventHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class XlsxSharedStringsPushParser extends XmlPushEventHandler
{
    private ArrayList _strings;

    private ArrayList setStrings (ArrayList value)
    {
        this._strings = value;
        return value;
    }

    public ArrayList getStrings ()
    {
        return this._strings;
    }

    int _depth;
    boolean _currentRootChildIsSI;
    boolean _gatheringText;
    String _currentString;
    boolean _isPhoneticRun;
	
    public XlsxSharedStringsPushParser()
    {
        this.setStrings(new ArrayList());

        {
            this._depth = -1;
            this._currentRootChildIsSI = false;
            this._currentString = "";
            this._isPhoneticRun = false;
        }
    }

    @Override
    public void startElement(String name, HashMap attributes)
    {
        // depth starts from -1

        this._depth++;

        if (this._depth == 1)
        {
            // Only si children of the root start a new string; other depth-1 elements leave the
            // flag false, so nothing is added when they end.
            if (name.equals("si"))
            {
                this._currentRootChildIsSI = true;
                this._currentString = "";
            }
        }
        else if (this._depth == 2 && name.equals("rPh"))
        {
            // Text under rPh is a phonetic reading, so its t runs are kept out of the string.
            this._isPhoneticRun = true;
        }
        else if (this._depth > 1)
        {
            // A t may sit directly in si or inside an r run, so
            // <si><r><t>Ab</t></r><r><t>c</t></r></si> yields "Abc".
            if (name.equals("t"))
            {
                this._gatheringText = true;
            }
        }
    }

    @Override
    public void endElement(String name)
    {
        if (this._depth == 1)
        {
            if (this._currentRootChildIsSI)
            {
                // Adding at the si end keeps exactly one entry per si, even an empty one, so
                // indexes stay aligned.
                this._currentRootChildIsSI = false;
                // currentString will not be null
                this.getStrings().add(this._currentString);
            }
        }
        else if (this._depth == 2 && name.equals("rPh"))
        {
            this._isPhoneticRun = false;
        }
        else if (this._depth > 1)
        {
            if (name.equals("t"))
            {
                this._gatheringText = false;
            }
        }

        // Decrementing last lets the checks above see the depth of the element being closed.
        this._depth--;
    }

    @Override
    public void readTextValue(String text)
    {
        if (this._gatheringText && !this._isPhoneticRun)
        {
            this._currentString = this._currentString + text;
        }
    }
}
