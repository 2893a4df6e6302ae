/*
 * Abstract base for an item in a data source. It holds identity and text fields, the owning data
 * source id, tabular and asset flags, property, settings and parameter dictionaries, an optional
 * nested resource item, a template flag and export parameters. Constructors follow the same
 * pattern as BaseDataSource. The map constructor builds a nested "ResourceItem" recursively
 * through fromJson, and fromJson sends "CompositeDataSourceItemType" and "DataSourceItemType" to
 * their classes, returning null otherwise. The add methods replace the export parameters, and the
 * default expiration is kept in settings through the static helpers of BaseDataSource.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.IDataTableResult;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.HashMap;

public abstract class BaseDataSourceItem implements IJSONSerializable {

    private String _id;
    public String setId(String value) {
        return _id = value;
    }

    public String getId() {
        return _id;
    }

    private String _title;
    public String setTitle(String value) {
        return _title = value;
    }

    public String getTitle() {
        return _title;
    }

    private String _description;
    public String setDescription(String value) {
        return _description = value;
    }

    public String getDescription() {
        return _description;
    }

    private String _subtitle;
    public String setSubtitle(String value) {
        return _subtitle = value;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    private String _dataSourceId;
    public String setDataSourceId(String value) {
        return _dataSourceId = value;
    }

    public String getDataSourceId() {
        return _dataSourceId;
    }

    private boolean _hasTabularData;
    public boolean setHasTabularData(boolean value) {
        return _hasTabularData = value;
    }

    public boolean getHasTabularData() {
        return _hasTabularData;
    }

    private boolean _hasAsset;
    public boolean setHasAsset(boolean value) {
        return _hasAsset = value;
    }

    public boolean getHasAsset() {
        return _hasAsset;
    }

    private NativeTypedDictionary _properties;
    public NativeTypedDictionary setProperties(NativeTypedDictionary value) {
        return _properties = value;
    }

    public NativeTypedDictionary getProperties() {
        return _properties;
    }

    private NativeTypedDictionary _settings;
    public NativeTypedDictionary setSettings(NativeTypedDictionary value) {
        return _settings = value;
    }

    public NativeTypedDictionary getSettings() {
        return _settings;
    }

    private NativeTypedDictionary _parameters;
    public NativeTypedDictionary setParameters(NativeTypedDictionary value) {
        return _parameters = value;
    }

    public NativeTypedDictionary getParameters() {
        return _parameters;
    }

    /**
     * A nested item of the same base type, built through fromJson when loaded from a map. It stays
     * null when the key is missing or its "_type" is not recognized.
     */
    private BaseDataSourceItem _resourceItem;
    public BaseDataSourceItem setResourceItem(BaseDataSourceItem value) {
        return _resourceItem = value;
    }

    public BaseDataSourceItem getResourceItem() {
        return _resourceItem;
    }

    private boolean _isTemplate;
    public boolean setIsTemplate(boolean value) {
        return _isTemplate = value;
    }

    public boolean getIsTemplate() {
        return _isTemplate;
    }

    /**
     * Null until one of the add methods, the copy constructor or an "ExportParameters" key sets
     * it.
     */
    private ExportParams _exportParameters;
    public ExportParams setExportParameters(ExportParams value) {
        return _exportParameters = value;
    }

    public ExportParams getExportParameters() {
        return _exportParameters;
    }

    /**
     * New items start with three empty dictionaries, while the resource item and export parameters
     * stay null.
     */
    protected BaseDataSourceItem() {
        this.setProperties(new NativeTypedDictionary());
        this.setSettings(new NativeTypedDictionary());
        this.setParameters(new NativeTypedDictionary());
    }

    protected BaseDataSourceItem(BaseDataSourceItem other) {
        this.setId(other.getId());
        this.setTitle(other.getTitle());
        this.setDescription(other.getDescription());
        this.setSubtitle(other.getSubtitle());
        this.setDataSourceId(other.getDataSourceId());
        this.setHasTabularData(other.getHasTabularData());
        this.setHasAsset(other.getHasAsset());
        this.setProperties(CloneUtils.<NativeTypedDictionary>cloneDictionary(other.getProperties()));
        this.setSettings(CloneUtils.<NativeTypedDictionary>cloneDictionary(other.getSettings()));
        this.setParameters(CloneUtils.<NativeTypedDictionary>cloneDictionary(other.getParameters()));
        // cloneObject returns a plain Object, so the result is cast to match the setter's type;
        // the same is done for the export parameters below.
        this.setResourceItem((BaseDataSourceItem)CloneUtils.cloneObject(other.getResourceItem()));
        this.setIsTemplate(other.getIsTemplate());
        this.setExportParameters((ExportParams) CloneUtils.cloneObject(other.getExportParameters()));
    }

	@SuppressWarnings("rawtypes")
    protected BaseDataSourceItem(HashMap json) {
        this.setId(JsonUtility.<String>loadString(json, "Id"));
        this.setTitle(JsonUtility.<String>loadString(json, "Title"));
        this.setDescription(JsonUtility.<String>loadString(json, "Description"));
        this.setSubtitle(JsonUtility.<String>loadString(json, "Subtitle"));
        this.setDataSourceId(JsonUtility.<String>loadString(json, "DataSourceId"));
        this.setHasTabularData(JsonUtility.<Boolean>loadBool(json, "HasTabularData"));
        this.setHasAsset(JsonUtility.<Boolean>loadBool(json, "HasAsset"));
        this.setProperties(JsonUtility.<NativeTypedDictionary>loadTypedDictionary(json, "Properties"));
        this.setSettings(JsonUtility.<NativeTypedDictionary>loadTypedDictionary(json, "Settings"));
        this.setParameters(JsonUtility.<NativeTypedDictionary>loadTypedDictionary(json, "Parameters"));
        // Runs only when the key is present. The nested map goes back through fromJson, so the
        // nesting depth of the JSON sets the recursion depth, and an unknown nested "_type" leaves
        // the resource item null.
        if (JsonUtility.containsKey(json, "ResourceItem")) {
            this.setResourceItem(
                BaseDataSourceItem.fromJson(NativeDataLayerUtility.<HashMap>getJsonObject(json.get("ResourceItem"))));
        }

        // Uses the overload that takes false as the fallback for the template flag, as
        // BaseDataSource does.
        this.setIsTemplate(JsonUtility.<Boolean>loadBool(json, "IsTemplate", false));
        // The nested map is handed to the ExportParams map constructor only when the key exists;
        // otherwise the field stays null.
        if (JsonUtility.containsKey(json, "ExportParameters")) {
            this.setExportParameters(
                new ExportParams(NativeDataLayerUtility.<HashMap>getJsonObject(json.get("ExportParameters"))));
        }
    }

    @Override
    public abstract HashMap toJson();

    public static BaseDataSourceItem fromJson(HashMap json) {
        String instanceType = json.containsKey("_type") ? (String)json.get("_type") : null;
        if ("CompositeDataSourceItemType".equals(instanceType)) {
            return new CompositeDataSourceItem(json);
        }
        else if ("DataSourceItemType".equals(instanceType)) {
            return new DataSourceItem(json);
        }
        else {
            return null;
        }
    }

    /**
     * Each of the three add methods overwrites any earlier export parameters, so only the last
     * call is kept.
     */
    public void addDataExportParams(IDataTableResult data) {
        this.setExportParameters(ExportParams.fromData(data));
    }

    public void addErrorExportParams(String message) {
        this.setExportParameters(ExportParams.fromError(message));
    }

    public void addResourceExportParams(String base64, HashMap resourceContent) {
        this.setExportParameters(ExportParams.fromResource(base64, resourceContent));
    }


    /**
     * Uses the same settings key and static helpers as BaseDataSource, so the same rules apply: a
     * null value removes the entry, and a stored negative reads back as null.
     */
    public Number setDefaultExpiration(Number value) {
        this.setSettings(BaseDataSource.setDefaultExpiration(this.getSettings(), value));
        return value;
    }
    public Number getDefaultExpiration() {
        return BaseDataSource.getDefaultExpiration(this.getSettings());
    }

    /**
     * Returns null when the item or its properties are null. A value stored under the key that is
     * not a String makes the cast throw a ClassCastException.
     */
    public static String getStringPropertyValue(BaseDataSourceItem dsItem, String key) {
        if (dsItem != null && dsItem.getProperties() != null) {
            return (String)dsItem.getProperties().getObjectValue(key);
        }
        return null;
    }

}
