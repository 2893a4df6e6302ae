package com.lorvotor.reportplus.datalayer;

public interface ISettingsService
{
	public abstract DataLayerGeneralSettings getGeneral();
	/**
	 * Provider and feature settings are both looked up by their id string.
	 */
	public abstract SettingsGroup getProviderSettings(String providerId);
	public abstract SettingsGroup getFeatureSettings(String featureId);
}
