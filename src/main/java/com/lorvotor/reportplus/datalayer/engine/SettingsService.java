/*
 * Holds one general settings object plus two maps of SettingsGroup objects, one for providers and
 * one for features, each keyed by an id. A lookup creates a group on first request and returns
 * that same instance afterwards. The check-and-insert runs inside NativeDataLayerUtility.lock on
 * the map, so two callers asking for a new key end up with one group.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerGeneralSettings;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.ISettingsService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.SettingsGroup;

import java.util.HashMap;

public class SettingsService implements ISettingsService {
	private DataLayerGeneralSettings generalSettings;
	private HashMap providerSettings;
	private HashMap featureSettings;
	
	public SettingsService() {
		this(new DataLayerGeneralSettings());
	}

	public SettingsService(DataLayerGeneralSettings generalSettings) {
		this.generalSettings = generalSettings;
		this.providerSettings = new HashMap();
		this.featureSettings = new HashMap();
	}

	public DataLayerGeneralSettings getGeneral() {
		return generalSettings;
	}

	/**
	 * Returns the provider-specific SettingsGroup, creating it in the container if it is not there yet.
	 */
	public SettingsGroup getProviderSettings(String providerId) {
		return getSettingsGroup(providerSettings, providerId);
	}

	/**
	 * Same as above, for the feature settings.
	 */
	public SettingsGroup getFeatureSettings(String providerId) {
		// Feature groups live in their own map, so the same id here and in getProviderSettings
		// yields two different groups.
		return getSettingsGroup(featureSettings, providerId);
	}
	
	/**
	 * Mutable holder, needed because the anonymous lock block can only capture final locals; it
	 * carries the found or created group back out.
	 */
	static class SettingsGroupClosure { 
			public com.lorvotor.reportplus.datalayer.SettingsGroup settings;
			public HashMap container;
			public String key;
	}

	@SuppressWarnings("unchecked")
	private static SettingsGroup getSettingsGroup(final HashMap container, final String key) {
		final SettingsGroupClosure closure = new SettingsGroupClosure();
		closure.container = container;
		closure.key = key;
		closure.settings = null;
		NativeDataLayerUtility.lock(closure.container, new DataLayerLockBlock() {
				public void invoke()
				{
					if (closure.container.containsKey(closure.key)) {
						closure.settings = (com.lorvotor.reportplus.datalayer.SettingsGroup)closure.container.get(closure.key);
					}
					else {
						closure.settings = new SettingsGroup();
						closure.container.put(closure.key, closure.settings);
					}
				}
			});

		return closure.settings;
	}
}
