/*
 * Carries the metadata of one analytics column, built from a parsed JSON item map. The item's
 * top-level "id" and "kind" go to their fields. Each known key of its nested "attributes" map is
 * copied into a matching field, mostly as a raw string. A field whose key is missing keeps null,
 * or false for the segment flag, and the no-argument constructor leaves every field at that
 * default.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

import java.util.HashMap;

public class GoogleAnalyticsColumnInfoMetadata
{
    private String _id;

    /**
     * Like every setter here, it stores its argument and returns it.
     */
    public String setId(String value) { _id = value; return value; }
    public String getId() { return _id; }

    private String _kind;

    public String setKind(String value) { _kind = value; return value; }
    public String getKind() { return _kind; }

	private String _addedInApiVersion;

    public String setAddedInApiVersion(String value) { _addedInApiVersion = value; return value; }
    public String getAddedInApiVersion() { return _addedInApiVersion; }

    private boolean _allowedInSegments;

    public boolean setAllowedInSegments(boolean value) { _allowedInSegments = value; return value; }
    public boolean getAllowedInSegments() { return _allowedInSegments; }

    private String _appLabel;

    public String setAppLabel(String value) { _appLabel = value; return value; }
    public String getAppLabel() { return _appLabel; }

    private String _calculation;

    public String setCalculation(String value) { _calculation = value; return value; }
    public String getCalculation() { return _calculation; }

    private String _columnType;

    public String setColumnType(String value) { _columnType = value; return value; }
    public String getColumnType() { return _columnType; }

    private String _dataType;

    public String setDataType(String value) { _dataType = value; return value; }
    public String getDataType() { return _dataType; }

    private String _columnDescription;

    public String setColumnDescription(String value) { _columnDescription = value; return value; }
    public String getColumnDescription() { return _columnDescription; }

    private String _group;

    public String setGroup(String value) { _group = value; return value; }
    public String getGroup() { return _group; }

    private String _label;

    public String setLabel(String value) { _label = value; return value; }
    public String getLabel() { return _label; }

    /**
     * Template indexes stay strings as received, with no numeric parsing.
     */
    private String _minTemplateIndex;

    public String setMinTemplateIndex(String value) { _minTemplateIndex = value; return value; }
    public String getMinTemplateIndex() { return _minTemplateIndex; }

    private String _maxTemplateIndex;

    public String setMaxTemplateIndex(String value) { _maxTemplateIndex = value; return value; }
    public String getMaxTemplateIndex() { return _maxTemplateIndex; }

    private String _premiumMinTemplateIndex;

    public String setPremiumMinTemplateIndex(String value) { _premiumMinTemplateIndex = value; return value; }
    public String getPremiumMinTemplateIndex() { return _premiumMinTemplateIndex; }

    private String _premiumMaxTemplateIndex;

    public String setPremiumMaxTemplateIndex(String value) { _premiumMaxTemplateIndex = value; return value; }
    public String getPremiumMaxTemplateIndex() { return _premiumMaxTemplateIndex; }

    private String _replacedBy;

    public String setReplacedBy(String value) { _replacedBy = value; return value; }
    public String getReplacedBy() { return _replacedBy; }

    private String _status;

    public String setStatus(String value) { _status = value; return value; }
    public String getStatus() { return _status; }

    /**
     * Leaves every field null or false, for callers that fill fields through the setters.
     */
    public GoogleAnalyticsColumnInfoMetadata() {

    }

    /**
     * Takes an Object so an untyped element of a parsed list can be passed in; anything other than
     * a HashMap leaves every field at its default.
     */
    public GoogleAnalyticsColumnInfoMetadata(Object objectDictionary) {

        HashMap columnItemDict;
        if (objectDictionary instanceof HashMap)
             columnItemDict = (HashMap)objectDictionary;
        else
            return;

        if (columnItemDict == null)
            return;

        // Values are cast to String, so a non-string value under "id" or "kind" throws
        // ClassCastException.
        setId((String)columnItemDict.get("id"));
        setKind((String)columnItemDict.get("kind"));

        // The item must contain an "attributes" HashMap; each attribute below is read only when
        // its key is present.
        HashMap attributesDict = (HashMap)columnItemDict.get("attributes");
        if(attributesDict.containsKey("addedInApiVersion"))             setAddedInApiVersion((String)attributesDict.get("addedInApiVersion"));
        // The flag becomes true only for the exact string "true"; "TRUE" or "false" both give
        // false, and a Boolean value here would throw ClassCastException.
        if(attributesDict.containsKey("allowedInSegments"))             setAllowedInSegments( ((String)attributesDict.get("allowedInSegments")).equals( "true" ) );
        // The "appUiName" attribute feeds AppLabel, while "uiName" further down feeds Label.
        if(attributesDict.containsKey("appUiName"))                     setAppLabel((String)attributesDict.get("appUiName"));
        if(attributesDict.containsKey("calculation"))                   setCalculation((String)attributesDict.get("calculation"));
        // The attribute key "type" maps to ColumnType, which is kept separate from DataType.
        if(attributesDict.containsKey("type"))                          setColumnType((String)attributesDict.get("type"));
        if(attributesDict.containsKey("dataType"))                      setDataType((String)attributesDict.get("dataType"));
        if(attributesDict.containsKey("description"))                   setColumnDescription((String)attributesDict.get("description"));
        if(attributesDict.containsKey("group"))                         setGroup((String)attributesDict.get("group"));
        if(attributesDict.containsKey("uiName"))                        setLabel((String)attributesDict.get("uiName"));
        if(attributesDict.containsKey("minTemplateIndex"))              setMinTemplateIndex((String)attributesDict.get("minTemplateIndex"));
        if(attributesDict.containsKey("maxTemplateIndex"))              setMaxTemplateIndex((String)attributesDict.get("maxTemplateIndex"));
        if(attributesDict.containsKey("premiumMinTemplateIndex"))       setPremiumMinTemplateIndex((String)attributesDict.get("premiumMinTemplateIndex"));
        if(attributesDict.containsKey("premiumMaxTemplateIndex"))       setPremiumMaxTemplateIndex((String)attributesDict.get("premiumMaxTemplateIndex"));
        // Both replacedBy and status are kept as plain strings, with no check of their contents.
        if(attributesDict.containsKey("replacedBy"))                    setReplacedBy((String)attributesDict.get("replacedBy"));
        if(attributesDict.containsKey("status"))                        setStatus((String)attributesDict.get("status"));
    }
}
