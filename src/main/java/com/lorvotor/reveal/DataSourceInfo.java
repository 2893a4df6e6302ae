/*
 * Holds descriptive metadata for a data source: an identifier, title, subtitle, provider type, a
 * default refresh rate and two flags about server-side processing. The constructor fills every
 * field by calling the setters in turn. The id, title, provider type and subtitle have private
 * setters, so they are fixed after construction. The refresh rate and both processing flags have
 * public setters and can be changed later. No argument is checked, so any field may hold null.
 */
package com.lorvotor.reveal;

public class DataSourceInfo 
{
	private String _id;
	public String getId() {
		return _id;
	}
	/**
	 * Private, so only the constructor can set the id; like every setter in this class it returns
	 * the value it stored.
	 */
	private String setId(String value) {
		_id = value;
		return value;
	}

	private String _title;
	public String getTitle() {
		return _title;
	}
	private String setTitle(String value) {
		_title = value;
		return value;
	}

	private String _providerType;
	/**
	* Identifies the provider of the data.
	*/
	public String getProviderType() {
		return _providerType;
	}
	private String setProviderType(String value) {
		_providerType = value;
		return value;
	}

	private String _subtitle;
	public String getSubtitle() {
		return _subtitle;
	}
	private String setSubtitle(String value) {
		_subtitle = value;
		return value;
	}

	/**
	 * Boxed type, so it is null when the constructor receives null; callers must check before
	 * unboxing.
	 */
	private Number _defaultRefreshRate;
	public Number getDefaultRefreshRate() {
		return this._defaultRefreshRate;
	}
	public Number setDefaultRefreshRate(Number value) {
		this._defaultRefreshRate = value;
		return value;
	}

	private Boolean _processDataOnServerDefaultValue;
	/**
	* Indicates what the default value of {BaseDataSourceItem.dataProcessedOnServer}
	* is, when a new {BaseDataSourceItem} is created.
	*/
	public Boolean getProcessDataOnServerDefaultValue() {
		return _processDataOnServerDefaultValue;
	}
	public Boolean setProcessDataOnServerDefaultValue(Boolean value) {
		_processDataOnServerDefaultValue = value;
		return value;
	}

	private Boolean _processDataOnServerReadOnly;
	/**
	* Indicates if the {BaseDataSourceItem.dataProcessedOnServer}
	* of an item can be changed or it is fixed.
	*/
	public Boolean getProcessDataOnServerReadOnly() {
		return _processDataOnServerReadOnly;
	}
	public Boolean setProcessDataOnServerReadOnly(Boolean value) {
		_processDataOnServerReadOnly = value;
		return value;
	}

	public DataSourceInfo(String id, String title, String providerType, String subtitle, Number defaultRefreshRate, Boolean processDataOnServerDefaultValue, Boolean processDataOnServerReadOnly) {
		setId(id);
		setTitle(title);
		setProviderType(providerType);
		setSubtitle(subtitle);
		setDefaultRefreshRate(defaultRefreshRate);
		setProcessDataOnServerDefaultValue(processDataOnServerDefaultValue);
		setProcessDataOnServerReadOnly(processDataOnServerReadOnly);
	}
}
