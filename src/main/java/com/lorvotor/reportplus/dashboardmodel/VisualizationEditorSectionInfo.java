/*
 * Describes one editor section of a visualization: its id, minimum and maximum size, which
 * aggregations and hierarchies it allows, which data types it accepts, and its localization keys.
 * The constructor fixes the flags whose setters are private. Min size, localization keys, the
 * string-only and numeric-only flags, header visibility and section types stay publicly settable.
 * isTypeSupported combines the type flags into one check on a field's data type.
 */
package com.lorvotor.reportplus.dashboardmodel;

import java.util.ArrayList;

public class VisualizationEditorSectionInfo
{
    // properties
    private int _minSize;
    /**
     * Every setter returns the value it stored, so the assignment can be used as an expression.
     */
    public int setMinSize(int value) { return this._minSize = value; }
    public int getMinSize() { return this._minSize; }

    private int _maxSize;
    private int setMaxSize(int value) { return this._maxSize = value; }
    public int getMaxSize() { return this._maxSize; }

    private String _sectionId;
    private String setSectionId(String value) { return this._sectionId = value; }
    public String getSectionId() { return this._sectionId; }

    private boolean _numericAggregationAllowed;
    private boolean setNumericAggregationAllowed(boolean value) { return this._numericAggregationAllowed = value; }
    public boolean getNumericAggregationAllowed() { return this._numericAggregationAllowed; }

    private boolean _dateAggregationAllowed;
    private boolean setDateAggregationAllowed(boolean value) { return this._dateAggregationAllowed = value; }
    public boolean getDateAggregationAllowed() { return this._dateAggregationAllowed; }

    private boolean _hierarchyAllowed;
    private boolean setHierarchyAllowed(boolean value) { return this._hierarchyAllowed = value; }
    public boolean getHierarchyAllowed() { return this._hierarchyAllowed; }

    private boolean _isDateOnly;
    private boolean setIsDateOnly(boolean value) { return this._isDateOnly = value; }
    public boolean getIsDateOnly() { return this._isDateOnly; }

    private boolean _isXmla;
    private boolean setIsXmla(boolean value) { return this._isXmla = value; }
    public boolean getIsXmla() { return this._isXmla; }

    private String _sectionLocalizationKey;
    public String setSectionLocalizationKey(String value) { return this._sectionLocalizationKey = value; }
    public String getSectionLocalizationKey() { return this._sectionLocalizationKey; }

    private boolean _isStringOnly;
    public boolean setIsStringOnly(boolean value) { return this._isStringOnly = value; }
    public boolean getIsStringOnly() { return this._isStringOnly; }

    private boolean _isNumericOnly;
    public boolean setIsNumericOnly(boolean value) { return this._isNumericOnly = value; }
    public boolean getIsNumericOnly() { return this._isNumericOnly; }

    private String _placeholderLocalizationKey;
    public String setPlaceholderLocalizationKey(String value) { return this._placeholderLocalizationKey = value; }
    public String getPlaceholderLocalizationKey() { return this._placeholderLocalizationKey; }

    private boolean _showSectionHeader;
    public boolean setShowSectionHeader(boolean value) { return this._showSectionHeader = value; }
    public boolean getShowSectionHeader() { return this._showSectionHeader; }

    /**
     * Stays null until setSectionTypes is called; the constructor leaves it unset.
     */
    private ArrayList _sectionTypes;
    public ArrayList setSectionTypes(ArrayList value) { return this._sectionTypes = value; }
    public ArrayList getSectionTypes() { return this._sectionTypes; }

    /**
     * Min size starts at 0, the section localization key defaults to the section id, and the
     * header is shown. String-only and numeric-only stay false until their public setters are
     * called.
     */
    public VisualizationEditorSectionInfo(String sectionId, int maxSize, boolean numAggregation, boolean hierarchyAllowed, boolean isDateOnly, boolean dateAggregationAllowed, boolean isXmla)
    {
        this.setMinSize(0);
        this.setSectionId(sectionId);
        this.setMaxSize(maxSize);
        this.setNumericAggregationAllowed(numAggregation);
        this.setHierarchyAllowed(hierarchyAllowed);
        this.setIsDateOnly(isDateOnly);
        this.setIsXmla(isXmla);
        this.setDateAggregationAllowed(dateAggregationAllowed);
        this.setSectionLocalizationKey(sectionId);
        this.setShowSectionHeader(true);
    }

    /**
     * The flags are checked in a fixed order and the first one set decides: XMLA, then date-only,
     * string-only, numeric-only. With none set, every type is accepted. Example: an XMLA section
     * with numeric aggregation accepts only NUMBER even when isDateOnly is also true.
     */
    public boolean isTypeSupported(DashboardDataType fieldType)
    {
        if (this.getIsXmla())
        {
            // In XMLA sections the numeric-aggregation flag splits the types: NUMBER goes only to
            // aggregating sections, and every other type only to non-aggregating ones.
            return this.getNumericAggregationAllowed() ? fieldType == DashboardDataType.NUMBER : fieldType != DashboardDataType.NUMBER;
        }

        if (this.getIsDateOnly())
        {
            // TIME counts as date here, unlike in VisualizationDataSpec.addDateColumn, which takes
            // only DATE and DATE_TIME.
            return fieldType == DashboardDataType.DATE ||
                    fieldType == DashboardDataType.TIME ||
                    fieldType == DashboardDataType.DATE_TIME;
        }

        if (this.getIsStringOnly())
        {
            return fieldType == DashboardDataType.STRING1;
        }

        if (this.getIsNumericOnly())
        {
            return fieldType == DashboardDataType.NUMBER;
        }

        return true;
    }
}
