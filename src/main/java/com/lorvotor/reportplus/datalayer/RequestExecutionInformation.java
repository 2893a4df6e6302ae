/*
 * Collects diagnostics for one data request: which cache level was hit, download size and time,
 * rows loaded and loading time, provider names, a list of log entries and a list of named numeric
 * metrics. The constructor creates both lists, so addLogEntry, addMetric and
 * incrementCounterMetric can append without null checks unless a caller later swaps them out with
 * setLog or setDynamicMetrics. ResourceManager fills the download fields and metrics while a
 * resource is fetched. toString turns the recorded state into an indented multi-line summary and
 * prints optional lines only when their flag is set or their count is positive.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public class RequestExecutionInformation {
	private boolean _aggregationsInProvider;

	/**
	 * Like every setter in this class, stores the value and returns it unchanged, so a call can
	 * also be used as an expression.
	 */
	public boolean setAggregationsInProvider(boolean value) {
		this._aggregationsInProvider = value;
		return value;
	}

	public boolean getAggregationsInProvider() {
		return this._aggregationsInProvider;
	}

	private int _countOfLocalFilterFields;

	public int setCountOfLocalFilterFields(int value) {
		this._countOfLocalFilterFields = value;
		return value;
	}

	public int getCountOfLocalFilterFields() {
		return this._countOfLocalFilterFields;
	}

	private boolean _resourceDownloaded;

	public boolean setResourceDownloaded(boolean value) {
		this._resourceDownloaded = value;
		return value;
	}

	public boolean getResourceDownloaded() {
		return this._resourceDownloaded;
	}

	private boolean _downloadCacheHit;

	public boolean setDownloadCacheHit(boolean value) {
		this._downloadCacheHit = value;
		return value;
	}

	public boolean getDownloadCacheHit() {
		return this._downloadCacheHit;
	}

	/**
	 * Printed by toString as a byte count, and only when the resource-downloaded flag is set.
	 */
	private long _downloadSize;

	public long setDownloadSize(long value) {
		this._downloadSize = value;
		return value;
	}

	public long getDownloadSize() {
		return this._downloadSize;
	}

	/**
	 * ResourceManager sets this to the elapsed milliseconds of the provider download, measured
	 * from just before the provider call until its success callback runs.
	 */
	private long _downloadTime;

	public long setDownloadTime(long value) {
		this._downloadTime = value;
		return value;
	}

	public long getDownloadTime() {
		return this._downloadTime;
	}

	private boolean _datasetCacheHit;

	public boolean setDatasetCacheHit(boolean value) {
		this._datasetCacheHit = value;
		return value;
	}

	public boolean getDatasetCacheHit() {
		return this._datasetCacheHit;
	}

	private boolean _calculatedDatasetCacheHit;

	public boolean setCalculatedDatasetCacheHit(boolean value) {
		this._calculatedDatasetCacheHit = value;
		return value;
	}

	public boolean getCalculatedDatasetCacheHit() {
		return this._calculatedDatasetCacheHit;
	}

	private boolean _datasetLoadedFromMemory;

	public boolean setDatasetLoadedFromMemory(boolean value) {
		this._datasetLoadedFromMemory = value;
		return value;
	}

	public boolean getDatasetLoadedFromMemory() {
		return this._datasetLoadedFromMemory;
	}

	/**
	 * The Rows line in toString, with the loading time, appears only when this is positive, so
	 * zero rows print nothing.
	 */
	private int _rowsLoaded;

	public int setRowsLoaded(int value) {
		this._rowsLoaded = value;
		return value;
	}

	public int getRowsLoaded() {
		return this._rowsLoaded;
	}

	private long _loadingTime;

	public long setLoadingTime(long value) {
		this._loadingTime = value;
		return value;
	}

	public long getLoadingTime() {
		return this._loadingTime;
	}

	private boolean _dataCacheHit;

	public boolean setDataCacheHit(boolean value) {
		this._dataCacheHit = value;
		return value;
	}

	public boolean getDataCacheHit() {
		return this._dataCacheHit;
	}

	private boolean _postCalculationViaExprEval;

	public boolean setPostCalculationViaExprEval(boolean value) {
		this._postCalculationViaExprEval = value;
		return value;
	}

	public boolean getPostCalculationViaExprEval() {
		return this._postCalculationViaExprEval;
	}

	private long _totalTime;

	public long setTotalTime(long value) {
		this._totalTime = value;
		return value;
	}

	public long getTotalTime() {
		return this._totalTime;
	}

	private String _provider;

	public String setProvider(String value) {
		this._provider = value;
		return value;
	}

	public String getProvider() {
		return this._provider;
	}

	private String _resourceProvider;

	public String setResourceProvider(String value) {
		this._resourceProvider = value;
		return value;
	}

	public String getResourceProvider() {
		return this._resourceProvider;
	}

	/**
	 * Raw list holding RequestExecutionInformationLogEntry objects appended by the addLogEntry
	 * overloads, in call order.
	 */
	private ArrayList _log;

	public ArrayList setLog(ArrayList value) {
		this._log = value;
		return value;
	}

	public ArrayList getLog() {
		return this._log;
	}

	/**
	 * Raw list of MetricValue items; names can repeat, because addMetric appends without looking
	 * for an existing entry.
	 */
	private ArrayList _dynamicMetrics;

	public ArrayList setDynamicMetrics(ArrayList value) {
		this._dynamicMetrics = value;
		return value;
	}

	public ArrayList getDynamicMetrics() {
		return this._dynamicMetrics;
	}

	public RequestExecutionInformation() {
		setLog(new ArrayList());
		setDynamicMetrics(new ArrayList());
	}

	public void addLogEntry(String message) {
		RequestExecutionInformationLogEntry entry = new RequestExecutionInformationLogEntry();
		entry.setMessage(message);
		getLog().add(entry);
	}

	public void addLogEntry(String message, String data) {
		RequestExecutionInformationLogEntry entry = new RequestExecutionInformationLogEntry();
		entry.setMessage(message);
		entry.setData(data);
		getLog().add(entry);
	}

	/**
	 * Always appends a new entry, so two calls with the same name, e.g. "downloadWait" with 12 and
	 * then 30, leave two separate metrics, and toString prints both.
	 */
	public void addMetric(String name, double value) {
		getDynamicMetrics().add(new MetricValue(name, value));
	}

	/**
	 * Uses a linear search for the first metric with this exact name; when none exists, it adds
	 * one at 0 before the increment. The first call therefore yields 1 and the second 2. If
	 * addMetric has already created duplicates, only the earliest one is incremented.
	 */
	public void incrementCounterMetric(String name) {
		MetricValue found = null;
		for (int i = 0; i < getDynamicMetrics().size(); i++) {
			MetricValue m = (MetricValue) getDynamicMetrics().get(i);
			if (m.getName().equals(name)) {
				found = m;
				break;
			}
		}
		if (found == null) {
			found = new MetricValue(name, 0);
			getDynamicMetrics().add(found);
		}
		found.setValue(found.getValue() + 1);
	}

	public String toString() {
		String nl = NativeDataLayerUtility.platformNewLine();
		StringBuilder builder = new StringBuilder();
		builder.append(nl);
		builder.append("RequestExecutionInformation:");
		builder.append(nl);

		String cacheHit;
		// Only one cache level is named, in the order download, dataset, data. For example, with
		// both the download and data flags set, the line reads "download ".
		if (getDownloadCacheHit())
			cacheHit = "download ";
		else if (getDatasetCacheHit())
			cacheHit = "dataset ";
		else if (getDataCacheHit())
			cacheHit = "data";
		else
			cacheHit = "none";

		builder.append("  Cache hit:            " + cacheHit);
		builder.append(nl);

		// The memory flag is reported only together with a dataset cache hit; on its own it prints
		// nothing.
		if (getDatasetCacheHit() && getDatasetLoadedFromMemory()) {
			builder.append("  Dataset from memory:  T");
			builder.append(nl);
		}

		if (getCalculatedDatasetCacheHit()) {
			builder.append("  Calculated cache hit: T");
			builder.append(nl);
		}

		if (getAggregationsInProvider()) {
			builder.append("  AggregationsInProv. : T");
			builder.append(nl);
		}

		if (getCountOfLocalFilterFields() > 0) {
			builder.append("  #OfLocalFilterFields: " + getCountOfLocalFilterFields());
			builder.append(nl);
		}

		if (getPostCalculationViaExprEval()) {
			builder.append("  PostCalcViaExprEval:  T");
			builder.append(nl);
		}

		if (getResourceDownloaded()) {
			builder.append("  Downloaded:           " + getDownloadSize());
			builder.append(" bytes in " + getDownloadTime());
			builder.append(" ms.");
			builder.append(nl);
		}

		if (getRowsLoaded() > 0) {
			builder.append("  Rows:                 " + getRowsLoaded());
			builder.append(" in " + getLoadingTime());
			builder.append(" ms.");
			builder.append(nl);
		}

		builder.append("  Total time:           " + getTotalTime());
		builder.append(" ms.");
		builder.append(nl);

		// Metrics whose value is exactly 0 are skipped. A metric added with addMetric(name, 0)
		// therefore never shows up.
		for (int i = 0; i < getDynamicMetrics().size(); i++) {
			MetricValue metric = (MetricValue) getDynamicMetrics().get(i);
			if (metric.getValue() != 0) {
				builder.append("  " + metric.getName() + ": " + metric.getValue());
				builder.append(nl);
			}
		}

		return NativeDataLayerUtility.getStringFromBuilder(builder);
	}
}
