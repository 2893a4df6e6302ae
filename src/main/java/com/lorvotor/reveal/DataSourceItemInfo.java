/*
 * Describes one item inside a data source: its id, display title, the owning DataSourceInfo, a
 * refresh rate and whether its data is processed on the server. The constructor assigns every
 * field through the setters. Id, title and owning source cannot change afterwards, while the
 * refresh rate and processing flag have public setters.
 */
package com.lorvotor.reveal;

public class DataSourceItemInfo 
{
	private String _id;
	public String getId() {
		return _id;
	}
	private String setId(String value) {
		_id = value;
		return value;
	}

	private String _title;
	/**
	* The pretty name of the data source item.
	*/
	public String getTitle() {
		return _title;
	}
	private String setTitle(String value) {
		_title = value;
		return value;
	}

	/**
	 * Held by reference, so later changes to that DataSourceInfo's refresh rate or flags show
	 * through here.
	 */
	private DataSourceInfo _dataSource;
	public DataSourceInfo getDataSource() {
		return _dataSource;
	}
	private DataSourceInfo setDataSource(DataSourceInfo value) {
		_dataSource = value;
		return value;
	}

	private Number _defaultRefreshRate;
	public Number getDefaultRefreshRate() {
		return this._defaultRefreshRate;
	}
	public Number setDefaultRefreshRate(Number value) {
		this._defaultRefreshRate = value;
		return value;
	}

	private Boolean _processDataOnServer;
	public Boolean getProcessDataOnServer() {
		return _processDataOnServer;
	}
	public Boolean setProcessDataOnServer(Boolean value) {
		_processDataOnServer = value;
		return value;
	}

	public DataSourceItemInfo(String id, String title, DataSourceInfo dataSource, Number defaultRefreshRate, Boolean processDataOnServer) {
		setId(id);
		setTitle(title);
		setDataSource(dataSource);
		setDefaultRefreshRate(defaultRefreshRate);
		setProcessDataOnServer(processDataOnServer);
	}
}
