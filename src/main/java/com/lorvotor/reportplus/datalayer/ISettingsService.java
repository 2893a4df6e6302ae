package com.lorvotor.reportplus.datalayer;

public interface ISettingsService
{
	public abstract DataLayerGeneralSettings getGeneral();
	/**
	 * Provider and feature settings are both looked up by the eberFile string.
	 */
	public abstract SettingsGroup getProviderSettings(String eberFile);
	public abstract SettingsGroup getFeatureSettings(String eberFile);
}
