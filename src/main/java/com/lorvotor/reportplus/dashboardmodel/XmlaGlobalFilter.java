/*
 * Models a global filter driven by an XMLA data source item, naming the dimension, hierarchy,
 * level and measure it targets plus an optional expiration and a schema time, on top of the state
 * kept by DataSourceBasedGlobalFilter. The copy and map constructors call the base class first and
 * then fill these fields. toJson writes inherited and own fields into one map tagged with "_type".
 * getSelectedUniqueName picks the most specific target name, and toTabularFilter uses it as the
 * field name of an equivalent TabularGlobalFilter.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.Calendar;
import java.util.HashMap;

public class XmlaGlobalFilter extends DataSourceBasedGlobalFilter implements IDashboardModelObject {
    /**
     * setDataSourceItemX and getDataSourceItemX, required by the base class, delegate to the data
     * source item field, so both accessor pairs read and write the same value.
     */
    @Override
    public BaseDataSourceItem setDataSourceItemX(BaseDataSourceItem value) {
        this.setDataSourceItem(value);
        return value;
    }

    @Override
    public BaseDataSourceItem getDataSourceItemX() {
        return this.getDataSourceItem();
    }

    /**
     * The data source item
     */
    private BaseDataSourceItem _dataSourceItem;

    public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
        this._dataSourceItem = value;
        return value;
    }

    public BaseDataSourceItem getDataSourceItem() {
        return this._dataSourceItem;
    }

    /**
     * The name of the dimension
     */
    private String _dimensionUniqueName;

    public String setDimensionUniqueName(String value) {
        this._dimensionUniqueName = value;
        return value;
    }

    public String getDimensionUniqueName() {
        return this._dimensionUniqueName;
    }

    /**
     * The name of the hierarchy
     */
    private String _hierarchyUniqueName;

    public String setHierarchyUniqueName(String value) {
        this._hierarchyUniqueName = value;
        return value;
    }

    public String getHierarchyUniqueName() {
        return this._hierarchyUniqueName;
    }

    /**
     * The name of the level
     */
    private String _levelUniqueName;

    public String setLevelUniqueName(String value) {
        this._levelUniqueName = value;
        return value;
    }

    public String getLevelUniqueName() {
        return this._levelUniqueName;
    }

    /**
     * The name of the measure
     */
    private String _measureUniqueName;

    public String setMeasureUniqueName(String value) {
        this._measureUniqueName = value;
        return value;
    }

    public String getMeasureUniqueName() {
        return this._measureUniqueName;
    }

    /**
     * Expiration time for the selected field
     */
    private Number _expiration;

    public Number setExpiration(Number value) {
        this._expiration = value;
        return value;
    }

    public Number getExpiration() {
        return this._expiration;
    }

    /**
     * Time of the last applied schema to the report
     */
    private Calendar _schemaVersion;

    public Calendar setSchemaVersion(Calendar value) {
        this._schemaVersion = value;
        return value;
    }

    public Calendar getSchemaVersion() {
        return this._schemaVersion;
    }

    /**
     * Leaves every field declared in this class null.
     */
    public XmlaGlobalFilter() {
    }

    /**
     * The data source item is passed through CloneUtils, while the names, the expiration and the
     * schema Calendar are assigned directly, so the copy holds the same Calendar object as the
     * source.
     */
    public XmlaGlobalFilter(XmlaGlobalFilter other) {
        super(other);
        this.setDataSourceItem((BaseDataSourceItem) CloneUtils.cloneObject(other.getDataSourceItem()));
        this.setDimensionUniqueName(other.getDimensionUniqueName());
        this.setHierarchyUniqueName(other.getHierarchyUniqueName());
        this.setLevelUniqueName(other.getLevelUniqueName());
        this.setMeasureUniqueName(other.getMeasureUniqueName());
        this.setExpiration(other.getExpiration());
        this.setSchemaVersion(other.getSchemaVersion());
    }

    @SuppressWarnings("unchecked")
    public XmlaGlobalFilter(HashMap json) {
        // The base constructor reads the inherited keys from the same map before the fields below
        // are filled.
        super(json);
        if (JsonUtility.containsKey(json, "DataSourceItem")) {
            this.setDataSourceItem(BaseDataSourceItem.fromJson(NativeDataLayerUtility.getJsonObject(json.get(("DataSourceItem")))));
        }
        this.setDimensionUniqueName(JsonUtility.loadString(json, "DimensionUniqueName"));
        this.setHierarchyUniqueName(JsonUtility.loadString(json, "HierarchyUniqueName"));
        this.setLevelUniqueName(JsonUtility.loadString(json, "LevelUniqueName"));
        this.setMeasureUniqueName(JsonUtility.loadString(json, "MeasureUniqueName"));
        // Expiration is read as an optional int, so a missing key leaves it null; toJson writes it
        // back with saveOptionalInt.
        this.setExpiration(JsonUtility.loadOptionalInt(json, "Expiration"));
        this.setSchemaVersion(JsonUtility.loadDateTime(json, "SchemaVersion"));
    }

    /**
     * Prefers the level, then the hierarchy, then the dimension name, testing only for null. With
     * the level null and the hierarchy "[Date].[Calendar]", the result is that hierarchy, while an
     * empty-string level would still be returned.
     */
    public String getSelectedUniqueName() {
        return this.getLevelUniqueName() == null ? (this.getHierarchyUniqueName() == null ? this
                .getDimensionUniqueName() : this.getHierarchyUniqueName()) : this.getLevelUniqueName();
    }

    /**
     * Builds a new TabularGlobalFilter whose data spec refers to this filter's data source item
     * object rather than a clone. It uses getSelectedUniqueName as the selected field and then
     * passes the new filter to copyCommonProperties.
     */
    public TabularGlobalFilter toTabularFilter() {
        TabularGlobalFilter tabularGlobalFilter = new TabularGlobalFilter();

        tabularGlobalFilter.setDataSpec(new TabularDataSpec());
        tabularGlobalFilter.getDataSpec().setDataSourceItem(this.getDataSourceItem());

        tabularGlobalFilter.setSelectedFieldName(this.getSelectedUniqueName());

        this.copyCommonProperties(tabularGlobalFilter);

        return tabularGlobalFilter;
    }

    /**
     * Overrides the base class's display field name with MEMBER_CAPTION.
     */
    @Override
    protected String getDisplayFieldName() {
        return "MEMBER_CAPTION";
    }

    /**
     * Unlike getSelectedUniqueName, this treats a whitespace-only hierarchy name as missing and
     * falls back to the dimension name.
     */
    public String getHierarchyOrDimension() {
        return !NativeStringUtility.isNullOrWhiteSpace(this.getHierarchyUniqueName()) ? this.getHierarchyUniqueName()
                : this.getDimensionUniqueName();
    }

    @Override
    public Object clone() {
        return new XmlaGlobalFilter(this);
    }

    /**
     * Writes the inherited fields under their own keys next to the XMLA ones and tags the map with
     * "_type" from getClassTypeName. Expiration uses saveOptionalInt to match loadOptionalInt in
     * the map constructor, and SchemaVersion is passed as the Calendar itself.
     */
    @Override
    public HashMap toJson() {
        HashMap json = new HashMap();
        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "Id", this.getId());
        JsonUtility.saveObject(json, "Title", this.getTitle());
        JsonUtility.saveBool(json, "IsHidden", this.getIsHidden());
        JsonUtility.saveBool(json, "IsDynamic", this.getIsDynamic());
        JsonUtility.saveBool(json, "AllowMultipleSelection", this.getAllowMultipleSelection());
        JsonUtility.saveBool(json, "AllowEmptySelection", this.getAllowEmptySelection());
        JsonUtility.saveBool(json, "SortByLabel", this.getSortByLabel());
        JsonUtility.saveBool(json, "IsReadOnly", this.getIsReadOnly());
        JsonUtility.saveContainer(json, "SelectedItems", this.getSelectedItems());
        JsonUtility.saveObject(json, "MetadataId", this.getMetadataId());
        JsonUtility.saveJsonObject(json, "DataSourceItem", this.getDataSourceItem());
        JsonUtility.saveObject(json, "DimensionUniqueName", this.getDimensionUniqueName());
        JsonUtility.saveObject(json, "HierarchyUniqueName", this.getHierarchyUniqueName());
        JsonUtility.saveObject(json, "LevelUniqueName", this.getLevelUniqueName());
        JsonUtility.saveObject(json, "MeasureUniqueName", this.getMeasureUniqueName());
        JsonUtility.saveObject(json, "CrossFilteringSourceWidgetId", this.getCrossFilteringSourceWidgetId());
        JsonUtility.saveOptionalInt(json, "Expiration", this.getExpiration());
        JsonUtility.saveObject(json, "SchemaVersion", this.getSchemaVersion());
        return json;
    }
}
