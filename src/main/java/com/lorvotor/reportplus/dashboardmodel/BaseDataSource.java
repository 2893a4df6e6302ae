/*
 * Abstract base for a data source, holding an id, provider, description, subtitle, a property
 * dictionary, a settings dictionary and a template flag. New instances get empty dictionaries,
 * copies pass both dictionaries through CloneUtils.cloneDictionary, and map-built instances load
 * every field from JSON. The static fromJson method sends "CompositeDataSourceType" and
 * "DataSourceType" to their classes and returns null for other tags. The instance helpers read
 * account, agent and authentication entries from the properties. The default expiration lives in
 * settings under ProviderKeys.defaultDataSourceRefreshRate; its static helpers are also used by
 * BaseDataSourceItem.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.HashMap;

public abstract class BaseDataSource implements IJSONSerializable {

    private String _id;
    public String setId(String value) {
        return _id = value;
    }
    public String getId() {
        return _id;
    }

    private String _provider;
    public String setProvider(String value) {
        return _provider = value;
    }
    public String getProvider() {
        return _provider;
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

    /**
     * getAccountId, isRemoteAgent, preemptiveAuthentication and getAgentId all call methods on
     * this dictionary without a null check, so it must be non-null before any of them runs.
     */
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

    private boolean _isTemplate;
    public boolean setIsTemplate(boolean value) {
        return _isTemplate = value;
    }
    public boolean getIsTemplate() {
        return _isTemplate;
    }

    protected BaseDataSource() {
        this.setProperties(new NativeTypedDictionary());
        this.setSettings(new NativeTypedDictionary());
    }

    protected BaseDataSource(BaseDataSource other) {
        this.setId(other.getId());
        this.setProvider(other.getProvider());
        this.setDescription(other.getDescription());
        this.setSubtitle(other.getSubtitle());
        // Both dictionaries are passed through CloneUtils.cloneDictionary, while the string fields
        // and the flag are assigned directly.
        this.setProperties(CloneUtils.<NativeTypedDictionary>cloneDictionary(other.getProperties()));
        this.setSettings(CloneUtils.<NativeTypedDictionary>cloneDictionary(other.getSettings()));
        this.setIsTemplate(other.getIsTemplate());
    }

	@SuppressWarnings("rawtypes")
    protected BaseDataSource(HashMap json) {
        this.setId(JsonUtility.<String>loadString(json, "Id"));
        this.setProvider(JsonUtility.<String>loadString(json, "Provider"));
        this.setDescription(JsonUtility.<String>loadString(json, "Description"));
        this.setSubtitle(JsonUtility.<String>loadString(json, "Subtitle"));
        this.setProperties(JsonUtility.<NativeTypedDictionary>loadTypedDictionary(json, "Properties"));
        this.setSettings(JsonUtility.<NativeTypedDictionary>loadTypedDictionary(json, "Settings"));

        // Uses the overload that takes false as the fallback for the template flag.
        this.setIsTemplate(JsonUtility.<Boolean>loadBool(json, "IsTemplate", false));
    }

    @Override
    public abstract HashMap toJson();

    public static BaseDataSource fromJson(HashMap json) {
        String instanceType = json.containsKey("_type") ? (String)json.get("_type") : null;
        if ("CompositeDataSourceType".equals(instanceType)) {
            return new CompositeDataSource(json);
        }
        else if ("DataSourceType".equals(instanceType)) {
            return new DataSource(json);
        }
        else {
            return null;
        }
    }

    public String getAccountId() {
        return (String)this.getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
    }

    public boolean isRemoteAgent() {
        // Checks only that the key exists, whatever its value. getAgentId reads the same key and
        // casts its value to String.
        return this.getProperties().containsKey(EngineConstants.remoteAgentPropertyName);
    }

    public boolean preemptiveAuthentication() {
        // Reads the "_rpUsePreemptiveAuthentication" entry and falls back to false when it is
        // missing.
        return this.getProperties().getBoolValue("_rpUsePreemptiveAuthentication", false);
    }

    public String getAgentId() {
        return (String)this.getProperties().getObjectValue(EngineConstants.remoteAgentPropertyName);
    }

    /**
     * Stores whatever dictionary the static helper returns. That may be a newly created
     * dictionary, or null when settings were null and the value is null. The argument is returned
     * as given.
     */
    public Number setDefaultExpiration(Number value) {
        this.setSettings(BaseDataSource.setDefaultExpiration(this.getSettings(), value));
        return value;
    }
    public Number getDefaultExpiration() {
        return BaseDataSource.getDefaultExpiration(this.getSettings());
    }

    /**
     * Returns null when settings are null, when the key is missing, or when the stored int is
     * negative. For example, a stored 30 gives a wrapped 30, and a stored -1 gives null.
     */
    public static Number getDefaultExpiration(NativeTypedDictionary settings) {
        if (settings != null && settings.containsKey(ProviderKeys.defaultDataSourceRefreshRate)) {
            int value = settings.getIntValue(ProviderKeys.defaultDataSourceRefreshRate);
            return value >= 0 ? NativeDataLayerUtility.wrapInt(value) : null;
        }
        return null;
    }

    /**
     * With null settings and a null value, returns null without creating anything. With null
     * settings and a value, creates a new dictionary first. A null value removes the key; any
     * other value is stored as an int. Example: a value of 60 on null settings returns a new
     * dictionary holding 60 under the refresh-rate key. Callers must keep the returned dictionary,
     * because it may not be the one they passed in.
     */
    public static NativeTypedDictionary setDefaultExpiration(NativeTypedDictionary settings, Number value) {
        if (settings == null) {
            if (NativeDataLayerUtility.isNullInt(value)) {
                return null;
            }
            settings = new NativeTypedDictionary();
        }

        if (NativeDataLayerUtility.isNullInt(value)) {
            settings.removeKey(ProviderKeys.defaultDataSourceRefreshRate);
        }
        else {
            settings.setIntValue(ProviderKeys.defaultDataSourceRefreshRate, NativeDataLayerUtility.unwrapInt(value));
        }
        return settings;
    }
}
