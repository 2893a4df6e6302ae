package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.HashMap;

/**
 * A column bound to the tabular field held by the base class. Most properties write through to
 * that field and are dropped when no field is attached, and their getters then fall back to fixed
 * defaults. Only the axis, the field name and the hidden flag are stored here and written to JSON.
 */
public class TabularColumnSpec extends BaseColumnSpec implements IDashboardModelObject {

    private String _fieldName;

    public String setFieldName(String value) {
        this._fieldName = value;
        return value;
    }

    public String getFieldName() {
        return this._fieldName;
    }

    public TabularColumnSpec() {
        super();
    }

    /**
     * The copy constructor
     */
    public TabularColumnSpec(final TabularColumnSpec other) {
        super(other);
        // getAxis never returns null, so the copy always holds a non-null axis. It is a fresh
        // default one when the source had none.
        this.setAxis(ColumnAxisSpec.fromJson(NativeDataLayerUtility.getJsonObject(other.getAxis().toJson())));
        this.setFieldName(other.getFieldName());
        // Besides setting the local flag, this also writes through to any tabular field that the
        // base copy has already attached.
        this.setIsHidden(other.getIsHidden());
        this.copyAdditionalProperties(other);
    }

    /**
     * The constructor from JSON object
     */
    public TabularColumnSpec(final HashMap json) {
        super(json);
        // Without an Axis key the axis stays unset, and getAxis hands out a default one.
        if (JsonUtility.containsKey(json, "Axis")) {
            this.setAxis(ColumnAxisSpec.fromJson(NativeDataLayerUtility.getJsonObject(json.get("Axis"))));
        }
        this.setFieldName(JsonUtility.<String>loadString(json, "FieldName"));
        this.setIsHidden(JsonUtility.<Boolean>loadBool(json, "IsHidden"));
    }

    /**
     * Make a deep copy of the object
     */
    public Object clone() {
        return new TabularColumnSpec(this);
    }

    /**
     * Convert the object to JSON
     */
    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        // getAxis never returns null, so an Axis entry is always written. It is a default one when
        // none was set.
        if (this.getAxis() != null) {
            JsonUtility.saveObject(json, "Axis", this.getAxis().toJson());
        }
        JsonUtility.saveObject(json, "FieldName", this.getFieldName());
        JsonUtility.saveObject(json, "IsHidden", this.getIsHidden());
        return json;
    }

    /**
     * field must not be null, because its name is read right away. The name is copied once, so
     * later renames of the field do not update _fieldName.
     */
    public TabularColumnSpec(String location, Field field) {
        this.setLocation(location);
        this.setTabularField(field);
        this.setFieldName(field.getFieldName());
    }
	
	private void copyAdditionalProperties(TabularColumnSpec other) {
		this.setLocation(other.getLocation());
	}

    /**
     * This comes from the attached field, not from _fieldName, and the two can differ after the
     * field is renamed. It is null when no field is attached.
     */
    public String getIdentifier() {
        return this.getTabularField() == null ? null : this.getTabularField().getFieldName();
    }

    public String getName() {
        return this.getIdentifier();
    }

    /**
     * The value is returned even when no field is attached and nothing was stored.
     */
    public String setLabel(String value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setFieldLabel(value);
        }
        return value;
    }

    public String getLabel() {
        if (null != this.getTabularField()) {
            return DashboardModelUtils.getFieldDisplayName(this.getTabularField());
        }
        return null;
    }

    public String getDescription() {
        return this.getTabularField() != null && this.getTabularField().getMetadata() != null ? this.getTabularField().getMetadata().getDescription() : null;
    }

    public DashboardDataType setType(DashboardDataType value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setFieldType(value);
        }
        return value;
    }

    /**
     * The data type of source data in the column. Use this property to assign a data type to custom calculated field and a data type different from the default one for backing data source field.
     */
    public DashboardDataType getType() {
        // NUMBER is the default when no field is attached. getDisplayType follows the same rule.
        return this.getTabularField() == null ? DashboardDataType.NUMBER : this.getTabularField().getFieldType();
    }

    /**
     * @HiddenMember
     */
    public DashboardDataType getDisplayType() {
        return this.getTabularField() == null ? DashboardDataType.NUMBER : this.getTabularField().getFieldType();
    }

    /**
     * Overridden. Do nothing.
     */
    public DashboardAggregationType setAggregation(DashboardAggregationType value) {
        // The value is ignored, because aggregation for this column is fixed at AUTO.
        return value;
    }

    /**
     * Overridden. Always returns \"Auto\".
     */
    public DashboardAggregationType getAggregation() {
        return DashboardAggregationType.AUTO;
    }

    private ColumnAxisSpec _axis;

    /**
     * Specifies the position of the column in the widget.
     */
    public ColumnAxisSpec setAxis(ColumnAxisSpec value) {
        this._axis = value;
        return value;
    }

    /**
     * Specifies the position of the column in the widget.
     */
    public ColumnAxisSpec getAxis() {
        // When the axis is unset, each call returns a new default object. Changes to that object
        // are lost unless it is passed back to setAxis.
        return this._axis == null ? new ColumnAxisSpec() : this._axis;
    }

    /**
     * Overridden. Do nothing.
     */
    public DashboardDateAggregationType setDateAggregation(DashboardDateAggregationType value) {
        return value;
    }

    /**
     * Overridden. Always returns \"Years\".
     */
    public DashboardDateAggregationType getDateAggregation() {
        return DashboardDateAggregationType.YEAR;
    }

    /**
     * Defines the month that starts a fiscal year.
     */
    public int setDateFiscalYearStartMonth(int value) {
        if (null != this.getTabularField()) {

            // Settings of any other type are replaced, not merged, so they are lost once a fiscal
            // month is set.
            if (!(this.getTabularField().getSettings() instanceof DateTimeFieldSettings)) {
                this.getTabularField().setSettings(new DateTimeFieldSettings());
            }
            ((DateTimeFieldSettings)this.getTabularField().getSettings()).setDateFiscalYearStartMonth(value);
        }
        return value;
    }

    /**
     * Defines the month that starts a fiscal year.
     */
    public int getDateFiscalYearStartMonth() {
        // 0 means no month is stored: either no field is attached or its settings are not date
        // settings.
        return this.getTabularField() != null && this.getTabularField().getSettings() instanceof DateTimeFieldSettings ? ((DateTimeFieldSettings)this.getTabularField().getSettings()).getDateFiscalYearStartMonth() : 0;
    }

    /**
     * The filter of the column. Specifies the data that should be displayed in the column.
     */
    public Filter setFilter(Filter value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setFilter(value);
        }
        return value;
    }

    /**
     * The filter of the column. Specifies the data that should be displayed in the column.
     */
    public Filter getFilter() {
        return this.getTabularField() == null ? null : this.getTabularField().getFilter();
    }

    /**
     * The custom formatting specifications.
     */
    public FormattingSpec setFormatting(FormattingSpec value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setFormatting(value);
        }
        return value;
    }

    /**
     * The custom formatting specifications.
     */
    public FormattingSpec getFormatting() {
        return this.getTabularField() == null ? null : this.getTabularField().getFormatting();
    }

    /**
     * @HiddenMember
     */
    public FormattingSpec getMetadataFormatting() {
        return this.getTabularField() != null && this.getTabularField().getMetadata() != null ? this.getTabularField().getMetadata().getFormatting() : null;
    }

    /**
     * Defines the conditional styling rules.
     */
    public ConditionalFormattingSpec setConditionalFormatting(ConditionalFormattingSpec value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setConditionalFormatting(value);
        }
        return value;
    }

    /**
     * Defines the conditional styling rules.
     */
    public ConditionalFormattingSpec getConditionalFormatting() {
        return this.getTabularField() == null ? null : this.getTabularField().getConditionalFormatting();
    }

    /**
     * Sorting of column values.
     */
    public DashboardSortingType setSorting(DashboardSortingType value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setSorting(value);
        }
        return value;
    }

    /**
     * Sorting of column values.
     */
    public DashboardSortingType getSorting() {
        return this.getTabularField() == null ? DashboardSortingType.NONE : this.getTabularField().getSorting();
    }

    /**
     * Overridden. Do nothing.
     */
    public String setSortByField(String value) {
        return value;
    }

    /**
     * Overridden. Always returns null.
     */
    public String getSortByField() {
        return null;
    }

    public String setExpression(String value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setExpression(value);
        }
        return value;
    }

    /**
     * The expression for the column.
     */
    public String getExpression() {
        return this.getTabularField() == null ? null : this.getTabularField().getExpression();
    }

    public boolean setIsCalculated(boolean value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setIsCalculated(value);
        }
        return value;
    }

    /**
     * Determines if the column is a custom calculated field.
     */
    public boolean getIsCalculated() {
        return this.getTabularField() == null ? false : this.getTabularField().getIsCalculated();
    }

    /**
     * The hidden state of the column.
     */
    public boolean setIsHidden(boolean value) {
        // The flag is also kept locally, so getIsHidden reports the last value set even with no
        // field attached. The field's own flag is never read back.
        this._isHidden = value;
        if (null != this.getTabularField()) {
            this.getTabularField().setIsHidden(value);
        }
        return value;
    }

    boolean _isHidden;

    /**
     * The hidden state of the column.
     */
    public boolean getIsHidden() {
        return this._isHidden;
    }

    /**
     *  Overridden.
     */
    public boolean setSortByCaption(boolean value) {
        return value;
    }

    /**
     *  Overridden.
     */
    public boolean getSortByCaption() {
        return false;
    }

    public String setUserCaption(String value) {
        if (null != this.getTabularField()) {
            this.getTabularField().setUserCaption(value);
        }
        return value;
    }

    public String getUserCaption() {
        return this.getTabularField() == null ? null : this.getTabularField().getUserCaption();
    }

    public String getDisplayCaption() {
        // A blank user caption counts as absent. For example, "  " falls back to the field's
        // display name.
        if (null != this.getUserCaption() && !CPStringUtility.isBlank(this.getUserCaption())) {
            return this.getUserCaption();
        }
        if (null != this.getTabularField()) {
            return DashboardModelUtils.getFieldDisplayName(this.getTabularField());
        }
        return null;
    }
}
