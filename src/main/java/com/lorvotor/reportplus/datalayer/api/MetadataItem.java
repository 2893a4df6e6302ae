/*
 * Holds one node of a metadata tree: its identity, display text, flags, a property dictionary and
 * an optional data source and data source item. Instances come from the no-argument constructor,
 * from a JSON map, or as copies of another item, and toJson writes most fields back under the same
 * keys the map constructor reads. The static fromJson reads the _type key to build one of four
 * subclasses or a plain item, while listFromJson builds only plain items. The last two methods
 * read a read-only flag and a default flag from the data source's properties to decide how
 * server-side aggregation is offered.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.CloneUtils;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSource;
import com.lorvotor.reportplus.dashboardmodel.CompositeDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSource;
import com.lorvotor.reportplus.dashboardmodel.DataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.DataSpec;
import com.lorvotor.reportplus.dashboardmodel.IDashboardModelObject;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;
import java.util.HashMap;

public class MetadataItem implements IDashboardModelObject {

    /**
     * Optional; when null, getProviderType falls back to the id and both server-side aggregation
     * helpers return true.
     */
    private BaseDataSource _dataSource;
    private BaseDataSourceItem _dataSourceItem;
    private String _displayName;
    private String _description;
    private String _itemType;
    private String _iconId;
    private String _groupId;
    private boolean _isContainer;
    private boolean _hasData;
    private boolean _hasResource;
    private boolean _hasPreLoadSupport;
    /**
     * The default constructor starts this as an empty dictionary; the JSON constructor takes
     * whatever loadTypedDictionary returns for the Properties key.
     */
    private NativeTypedDictionary _properties;
    private String _id;
    /**
     * Starts at DataSpec.defaultExpiration in the default constructor, and in the JSON constructor
     * unless the map carries an Expiration value.
     */
    private int _expiration;
    /**
     * Neither the default nor the JSON constructor sets this, so it stays false there; only the
     * setter and the copy constructor change it.
     */
    private boolean _allowAccess;
    /**
     * A Boolean rather than a boolean, so null can mean no value was given; both non-copy
     * constructors leave it null.
     */
    private Boolean _serverSideAggregation;
    private String _imagePath;
    private boolean _showIcon;

    /**
     * Like every setter here, returns the value it stored so the call can sit inside an
     * expression.
     */
    public String setId(String value) {
        _id = value;

        return value;
    }

    public String getId() {
        return _id;
    }

    public BaseDataSource setDataSource(BaseDataSource value) {
        _dataSource = value;

        return value;
    }

    public BaseDataSource getDataSource() {
        return _dataSource;
    }

    public BaseDataSourceItem setDataSourceItem(BaseDataSourceItem value) {
        _dataSourceItem = value;

        return value;
    }

    public BaseDataSourceItem getDataSourceItem() {
        return _dataSourceItem;
    }

    /**
     * Example: with no data source and id X this returns X; once a data source is set, its
     * provider is returned and the id is ignored.
     */
    public String getProviderType() {
        return getDataSource() == null ? getId() : getDataSource().getProvider();
    }

    public String setDisplayName(String value) {
        _displayName = value;

        return value;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String setDescription(String value) {
        _description = value;

        return value;
    }

    public String getDescription() {
        return _description;
    }

    public String setItemType(String value) {
        _itemType = value;

        return value;
    }

    public String getItemType() {
        return _itemType;
    }

    public String setIconId(String value) {
        _iconId = value;

        return value;
    }

    public String getIconId() {
        return _iconId;
    }

    public String setGroupId(String value) {
        _groupId = value;

        return value;
    }

    public String getGroupId() {
        return _groupId;
    }

    public boolean setIsContainer(boolean value) {
        _isContainer = value;

        return value;
    }

    public boolean getIsContainer() {
        return _isContainer;
    }

    public boolean setHasData(boolean value) {
        _hasData = value;

        return value;
    }

    public boolean getHasData() {
        return _hasData;
    }

    public boolean setHasResource(boolean value) {
        _hasResource = value;

        return value;
    }

    public boolean getHasResource() {
        return _hasResource;
    }

    public boolean setHasPreLoadSupport(boolean value) {
        _hasPreLoadSupport = value;

        return value;
    }

    public boolean getHasPreLoadSupport() {
        return _hasPreLoadSupport;
    }

    public NativeTypedDictionary setProperties(NativeTypedDictionary value) {
        _properties = value;

        return value;
    }

    public NativeTypedDictionary getProperties() {
        return _properties;
    }

    public int setExpiration(int value) {
        _expiration = value;

        return value;
    }

    public int getExpiration() {
        return _expiration;
    }

    public boolean setAllowAccess(boolean value) {
        _allowAccess = value;

        return value;
    }

    public boolean getAllowAccess() {
        return _allowAccess;
    }

    public Boolean setServerSideAggregation(Boolean value) {
        _serverSideAggregation = value;

        return value;
    }

    public Boolean getServerSideAggregation() {
        return _serverSideAggregation;
    }

    public String setImagePath(String value) {
        _imagePath = value;

        return value;
    }

    public String getImagePath() {
        return _imagePath;
    }

    public boolean setShowIcon(boolean value) {
        _showIcon = value;

        return value;
    }

    public boolean getShowIcon() {
        return _showIcon;
    }

    /**
     * The JSON constructor sets the same showIcon default, and the same expiration when the JSON
     * has none; the copy constructor copies both.
     */
    public MetadataItem() {
        // Callers of this constructor always get a non-null property dictionary.
        this.setProperties(new NativeTypedDictionary());
        this.setExpiration(DataSpec.defaultExpiration);
        this.setShowIcon(true);
    }

    public MetadataItem(HashMap json) {
        this.setId(JsonUtility.loadString(json, "Id"));
        this.setShowIcon(true);
        // The fallback is the default expiration, used when the key is missing.
        this.setExpiration(JsonUtility.loadInt(json, "Expiration", DataSpec.defaultExpiration));
        this.setDisplayName(JsonUtility.loadString(json, "DisplayName"));
        this.setDescription(JsonUtility.loadString(json, "Description"));
        this.setItemType(JsonUtility.loadString(json, "ItemType"));
        this.setIconId(JsonUtility.loadString(json, "IconId"));
        this.setGroupId(JsonUtility.loadString(json, "GroupId"));
        // Booleans come from loadBool; AllowAccess, ServerSideAggregation and ImagePath are not
        // read from the map and keep their field defaults.
        this.setIsContainer(JsonUtility.loadBool(json, "IsContainer"));
        this.setHasData(JsonUtility.loadBool(json, "HasData"));
        this.setHasResource(JsonUtility.loadBool(json, "HasResource"));
        this.setHasPreLoadSupport(JsonUtility.loadBool(json, "HasPreLoadSupport"));
        this.setProperties(JsonUtility.loadTypedDictionary(json, "Properties"));

        // The nested object's _type picks the concrete class; any other value leaves the data
        // source null, just as when the key is absent.
        if (JsonUtility.containsKey(json, "DataSource")) {
            HashMap jsonDataSource = NativeDataLayerUtility.getJsonObject(json.get("DataSource"));
            // The cast needs _type to be a string, and the equals calls below need it to be
            // present.
            String instanceType = (String) jsonDataSource.get("_type");
            if (instanceType.equals("CompositeDataSourceType")) {
                this.setDataSource(new CompositeDataSource(jsonDataSource));
            }
            else if (instanceType.equals("DataSourceType")) {
                this.setDataSource(new DataSource(jsonDataSource));
            }
        }
        
        // Same dispatch as for the data source, using the item type names.
        if (JsonUtility.containsKey(json, "DataSourceItem")) {
            HashMap jsonDataSourceItem = NativeDataLayerUtility.getJsonObject(json.get("DataSourceItem"));
            String dataSourceItemType = (String) jsonDataSourceItem.get("_type");
            if (dataSourceItemType.equals("CompositeDataSourceItemType")) {
                this.setDataSourceItem(new CompositeDataSourceItem(jsonDataSourceItem));
            }
            else if (dataSourceItemType.equals("DataSourceItemType")) {
                this.setDataSourceItem(new DataSourceItem(jsonDataSourceItem));
            }
        }
    }

    // Copy constructor
    public MetadataItem(MetadataItem other) {
        // Every property, including AllowAccess, ServerSideAggregation, ImagePath and ShowIcon,
        // is carried over.
        this.setId(other.getId());
        this.setDisplayName(other.getDisplayName());
        this.setDescription(other.getDescription());
        this.setItemType(other.getItemType());
        this.setIconId(other.getIconId());
        this.setGroupId(other.getGroupId());
        this.setIsContainer(other.getIsContainer());
        this.setHasData(other.getHasData());
        this.setHasResource(other.getHasResource());
        this.setHasPreLoadSupport(other.getHasPreLoadSupport());
        // Only the dictionary, the data source and the data source item go through CloneUtils; the
        // remaining fields are plain assignments of strings, primitives and the Boolean.
        this.setProperties(CloneUtils.cloneDictionary(other.getProperties()));
        this.setDataSource((BaseDataSource) CloneUtils.cloneObject(other.getDataSource()));
        this.setDataSourceItem((BaseDataSourceItem) CloneUtils.cloneObject(other.getDataSourceItem()));
        this.setExpiration(other.getExpiration());
        this.setAllowAccess(other.getAllowAccess());
        this.setServerSideAggregation(other.getServerSideAggregation());
        this.setImagePath(other.getImagePath());
        this.setShowIcon(other.getShowIcon());
    }

    /**
     * Writes a _type tag from getClassTypeName, the key fromJson dispatches on; the other keys
     * match those the map constructor reads.
     */
    public HashMap toJson() {
        HashMap json = new HashMap();

        JsonUtility.saveObject(json, "_type", JsonUtility.getClassTypeName(this));
        JsonUtility.saveObject(json, "Id", this.getId());
        JsonUtility.saveObject(json, "Description", this.getDescription());
        JsonUtility.saveObject(json, "DisplayName", this.getDisplayName());
        JsonUtility.saveObject(json, "ItemType", this.getItemType());
        JsonUtility.saveObject(json, "IconId", this.getIconId());
        JsonUtility.saveObject(json, "GroupId", this.getGroupId());
        JsonUtility.saveBool(json, "IsContainer", this.getIsContainer());
        JsonUtility.saveBool(json, "HasData", this.getHasData());
        JsonUtility.saveBool(json, "HasResource", this.getHasResource());
        JsonUtility.saveBool(json, "HasPreLoadSupport", this.getHasPreLoadSupport());
        JsonUtility.saveContainer(json, "Properties", this.getProperties());
        JsonUtility.saveJsonObject(json, "DataSource", this.getDataSource());
        JsonUtility.saveJsonObject(json, "DataSourceItem", this.getDataSourceItem());
        JsonUtility.saveInt(json, "Expiration", this.getExpiration());

        return json;
    }

    /**
     * Builds through the copy constructor; MetadataItemRoot overrides this so its copies keep
     * their type and flag.
     */
    public Object clone() {
        return new MetadataItem(this);
    }

    // Check the inner type and based on that instanciate certain metedata item implementaion from JSON
    public static MetadataItem fromJson(HashMap json) {
        String type = JsonUtility.loadString(json, "_type");

        // The constant comes first in each equals call, so a missing _type (null) falls through
        // every branch to a plain MetadataItem.
        if ("DataSourceItemMetadataType".equals(type)) {
            return new DataSourceItemMetadata(json);
        } else if ("ResourceItemMetadataType".equals(type)) {
            return new ResourceItemMetadata(json);
        } else if ("ProviderMetadataType".equals(type)) {
            return new ProviderMetadata(json);
        } else if ("DataSourceItemMetadataRootType".equals(type)) {
            return new DataSourceItemMetadataRoot(json);
        } else {
            return new MetadataItem(json);
        }
    }
    
    /**
     * Each element must be a HashMap and is built with the base constructor rather than fromJson,
     * so every result is a plain MetadataItem whatever its _type; an empty list gives an empty
     * result.
     */
    public static ArrayList<MetadataItem> listFromJson(ArrayList json) {
        ArrayList<MetadataItem> metaDataItems = new ArrayList<MetadataItem>();
        for (int i = 0; i < json.size(); i++) {
            Object item = json.get(i);
            metaDataItems.add(new MetadataItem((HashMap) item));
        }

        return metaDataItems;
    }
    
    /**
     * True unless the data source's properties hold serverAggregationModeReadOnly set to true.
     * Trace: no data source gives true, key absent gives true, key false gives true, key true
     * gives false.
     */
    public boolean getIsServerSideAggregationOptional() {
        return getDataSource() == null || !getDataSource().getProperties().containsKey(ProviderKeys.serverAggregationModeReadOnly) || !getDataSource().getProperties().getBoolValue(ProviderKeys.serverAggregationModeReadOnly);
    }

    /**
     * True unless the data source's properties hold serverAggregationModeDefaultValue set to
     * false: no data source or no key gives true, otherwise the stored boolean is returned.
     */
    public boolean getServerSideAggregationDefaultValue() {
        return getDataSource() == null || !getDataSource().getProperties().containsKey(ProviderKeys.serverAggregationModeDefaultValue) || getDataSource().getProperties().getBoolValue(ProviderKeys.serverAggregationModeDefaultValue);
    }
}
