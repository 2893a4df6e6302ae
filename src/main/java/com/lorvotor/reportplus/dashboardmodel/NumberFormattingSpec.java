/*
 * Holds the settings for displaying numbers: format type, decimal digits, grouping separator,
 * currency symbol, negative format, M/K formatting and data labels in charts. A new instance
 * starts as NUMBER with 2 digits, "$", a minus sign, data labels on and M/K formatting NONE; the
 * grouping separator is off because a boolean field defaults to false. The JSON constructor
 * applies the same 2-digit and data-label defaults when those keys are absent. It also derives
 * MKFormat from an older flag when the key is missing. toJson writes the base
 * OverrideDefaultSettings and Locale itself, along with every field of this class.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPMKFormattingType;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.HashMap;

public class NumberFormattingSpec extends FormattingSpec implements IDashboardModelObject {
    /** 
     Gets or sets the type of formatting that is used for displaying number values.
    */
    private DashboardNumberFormattingType _formatType = DashboardNumberFormattingType.__DEFAULT;
    public DashboardNumberFormattingType setFormatType(DashboardNumberFormattingType value) {
        this._formatType = value;
        return value;
    }

    public DashboardNumberFormattingType getFormatType() {
        return this._formatType;
    }

    /** 
     Indicates how many decimal digits of precision to show for number values.
    */
    private int _decimalDigits;
    public int setDecimalDigits(int value) {
        this._decimalDigits = value;
        return value;
    }

    public int getDecimalDigits() {
        return this._decimalDigits;
    }

    /** 
     Indicates if the displayed value of numeric data should contain a grouping separator (for example the thousand separators for the displayed numbers).
    */
    private boolean _showGroupingSeparator;
    public boolean setShowGroupingSeparator(boolean value) {
        this._showGroupingSeparator = value;
        return value;
    }

    public boolean getShowGroupingSeparator() {
        return this._showGroupingSeparator;
    }

    private String _currencySymbol;
    public String setCurrencySymbol(String value) {
        this._currencySymbol = value;
        return value;
    }

    public String getCurrencySymbol() {
        return this._currencySymbol;
    }

    /** 
     Represents a formatting type to be used for displaying negative numbers values.
    */
    private DashboardNegativeFormatType _negativeFormat = DashboardNegativeFormatType.__DEFAULT;
    public DashboardNegativeFormatType setNegativeFormat(DashboardNegativeFormatType value) {
        this._negativeFormat = value;
        return value;
    }

    public DashboardNegativeFormatType getNegativeFormat() {
        return this._negativeFormat;
    }

    private CPMKFormattingType _mKFormat = CPMKFormattingType.__DEFAULT;
    public CPMKFormattingType setMKFormat(CPMKFormattingType value) {
        this._mKFormat = value;
        return value;
    }

    public CPMKFormattingType getMKFormat() {
        return this._mKFormat;
    }

    /** 
     Whether to show data labels in chart.
    */
    private boolean _showDataLabelsInChart;
    public boolean setShowDataLabelsInChart(boolean value) {
        this._showDataLabelsInChart = value;
        return value;
    }

    public boolean getShowDataLabelsInChart() {
        return this._showDataLabelsInChart;
    }

    /**
     * Key used to detect and read the M/K setting; toJson writes the same name as a literal.
     */
    private static final String MKFormatKey = "MKFormat";
    public NumberFormattingSpec() {
        this.setFormatType(DashboardNumberFormattingType.NUMBER);
        this.setDecimalDigits(2);
        this.setCurrencySymbol("$");
        this.setNegativeFormat(DashboardNegativeFormatType.MINUS_SIGN);
        this.setShowDataLabelsInChart(true);
        this.setMKFormat(CPMKFormattingType.NONE);
    }

    public NumberFormattingSpec(NumberFormattingSpec other) {
        super(other);
        this.setFormatType(other.getFormatType());
        this.setDecimalDigits(other.getDecimalDigits());
        this.setShowGroupingSeparator(other.getShowGroupingSeparator());
        this.setCurrencySymbol(other.getCurrencySymbol());
        this.setNegativeFormat(other.getNegativeFormat());
        this.setMKFormat(other.getMKFormat());
        this.setShowDataLabelsInChart(other.getShowDataLabelsInChart());
    }

    public NumberFormattingSpec(HashMap json) {
        super(json);
        this.setFormatType(DashboardEnumDeserialization.readNumberFormattingType(JsonUtility.loadString(json, "FormatType")));
        // A missing DecimalDigits key gives 2, matching the no-argument constructor.
        this.setDecimalDigits(JsonUtility.loadInt(json, "DecimalDigits", 2));
        this.setShowGroupingSeparator(JsonUtility.loadBool(json, "ShowGroupingSeparator"));
        this.setCurrencySymbol(JsonUtility.loadString(json, "CurrencySymbol"));
        this.setNegativeFormat(DashboardEnumDeserialization.readNegativeFormatType(JsonUtility.loadString(json, "NegativeFormat")));
        // The presence of the key decides between the two formats, not its value.
        if (JsonUtility.containsKey(json, MKFormatKey)) {
            this.setMKFormat(DashboardEnumDeserialization.readMKFormattingType(JsonUtility.loadString(json, MKFormatKey)));
        } else {
            // Older documents stored only a flag for automatic M/K formatting.
            boolean oldMKFormatProperty = JsonUtility.loadBool(json, "ApplyMkFormat");
            // A true ApplyMkFormat becomes AUTO; false or missing becomes NONE.
            if (oldMKFormatProperty) {
                this.setMKFormat(CPMKFormattingType.AUTO);
            } else {
                this.setMKFormat(CPMKFormattingType.NONE);
            }
        }
        
        // Defaults to true when the key is absent, so documents without this key show data labels.
        this.setShowDataLabelsInChart(JsonUtility.loadBool(json, "ShowDataLabelsInChart", true));
    }

    public Object clone() {
        return new NumberFormattingSpec(this);
    }

    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveBool(json, "OverrideDefaultSettings", this.getOverrideDefaultSettings());
        JsonUtility.saveObject(json, "Locale", this.getLocale());
        JsonUtility.saveObject(json, "FormatType", DashboardEnumSerialization.writeNumberFormattingType(this.getFormatType()));
        JsonUtility.saveInt(json, "DecimalDigits", this.getDecimalDigits());
        JsonUtility.saveBool(json, "ShowGroupingSeparator", this.getShowGroupingSeparator());
        JsonUtility.saveObject(json, "CurrencySymbol", this.getCurrencySymbol());
        JsonUtility.saveObject(json, "NegativeFormat", DashboardEnumSerialization.writeNegativeFormatType(this.getNegativeFormat()));
        // MKFormat is always written under the current key, so a document loaded from the
        // ApplyMkFormat flag is saved back in the current form.
        JsonUtility.saveObject(json, "MKFormat", DashboardEnumSerialization.writeMKFormattingType(this.getMKFormat()));
        JsonUtility.saveBool(json, "ShowDataLabelsInChart", this.getShowDataLabelsInChart());
        return json;
    }


}
