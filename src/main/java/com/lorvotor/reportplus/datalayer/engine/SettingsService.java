package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.reportplus.datalayer.DataLayerGeneralSettings;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.ISettingsService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.SettingsGroup;

import java.util.HashMap;

/**
 * Holds the general settings plus one SettingsGroup per provider id and one per feature id,
 * created the first time each id is requested.
 */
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
		return getSettingsGroup(featureSettings, providerId);
	}
	
	/**
	 * Holder for values shared with the anonymous lock block. The block writes its result into
	 * settings, and the caller reads it afterwards.
	 */
	static class __closure_SettingsService_GetSettingsGroup { 
			public com.lorvotor.reportplus.datalayer.SettingsGroup settings;
			public HashMap container;
			public String key;
	}

	@SuppressWarnings("unchecked")
	private static SettingsGroup getSettingsGroup(final HashMap container, final String key) {
		final __closure_SettingsService_GetSettingsGroup __closure = new __closure_SettingsService_GetSettingsGroup();
		__closure.container = container;
		__closure.key = key;
		__closure.settings = null;
		// The lookup and the insert both run inside one lock block on the container, so they
		// happen as a single step under that lock.
		NativeDataLayerUtility.lock(__closure.container, new DataLayerLockBlock() {
				public void invoke()
				{
					if (__closure.container.containsKey(__closure.key)) {
						__closure.settings = (com.lorvotor.reportplus.datalayer.SettingsGroup)__closure.container.get(__closure.key);
					}
					else {
						__closure.settings = new SettingsGroup();
						__closure.container.put(__closure.key, __closure.settings);
					}
				}
			});

		// settings is read only after lock returns, so the block must have run by then.
		return __closure.settings;
	}
}
