/*
 * Holds data-layer configuration: cache and temp paths, cache size limits and minimum ages,
 * in-memory cache settings, and feature switches. The constructor applies defaults, and every
 * setter returns the value it stored, which lets the constructor chain two setters so a pair of
 * properties gets one value. Properties the constructor does not touch keep Java field defaults:
 * null for paths and settings objects, false for flags.
 */
package com.lorvotor.reportplus.datalayer;

public class DataLayerGeneralSettings {
    private String _cacheEncryptionPassword;
    private String _tempPath;
    private String _cachePath;
    private String _datasetCachePath;
    private boolean _dbEncryptionEnabled;
    private boolean _isCloudHosted;
    private boolean _isLegacyCacheEnabled;
    /**
     * Limits are long because the default 5368709120 is larger than the int range.
     */
    private long _datasetCacheSizeLimit;
    private long _datasetCacheMinAge;
    private long _downloadCacheSizeLimit;
    private long _downloadCacheMinAge;
    /**
     * No default is set for either in-memory settings object, so both getters return null until a
     * caller sets one.
     */
    private InMemoryCacheSettings _datasetInMemoryCacheSettings;
    private InMemoryCacheSettings _tabularDataInMemoryCacheSettings;
    private boolean _untrustedCredentialAssignment;
    private boolean _useTimeZoneFromUserForNamedRanges;
    private boolean _serverSideDataSourcesEnabled;
    private boolean _newLocalProcessingEnabled;

    public DataLayerGeneralSettings() {
        // Default values.
        this.setDbEncryptionEnabled(true);

        // The inner setter returns 120, which the outer call stores as the dataset minimum age, so
        // both caches start with the same minimum age.
        this.setDatasetCacheMinAge(
                this.setDownloadCacheMinAge(120));

        // 5 * 1024 * 1024 * 1024
        this.setDatasetCacheSizeLimit(
                this.setDownloadCacheSizeLimit(5368709120L));

        // Named-range time zone handling and the legacy cache start enabled, while cloud hosting,
        // untrusted credential assignment, server-side data sources and new local processing stay
        // false.
        this.setUseTimeZoneFromUserForNamedRanges(true);
        this.setIsLegacyCacheEnabled(true);

        // Set the password as null, by default.
        this.setCacheEncryptionPassword(null);
    }

    public String setCacheEncryptionPassword(String value) {
        return this._cacheEncryptionPassword = value;
    }

    public String getCacheEncryptionPassword() {
        return this._cacheEncryptionPassword;
    }

    public String setTempPath(String value) {
        return this._tempPath = value;
    }

    public String getTempPath() {
        return this._tempPath;
    }

    public String setCachePath(String value) {
        return this._cachePath = value;
    }

    public String getCachePath() {
        return this._cachePath;
    }

    public String setDatasetCachePath(String value) {
        return this._datasetCachePath = value;
    }

    public String getDatasetCachePath() {
        return this._datasetCachePath;
    }

    public boolean setDbEncryptionEnabled(boolean value) {
        return this._dbEncryptionEnabled = value;
    }

    public boolean getDbEncryptionEnabled() {
        return this._dbEncryptionEnabled;
    }

    public boolean setIsCloudHosted(boolean value) {
        return this._isCloudHosted = value;
    }

    public boolean getIsCloudHosted() {
        return this._isCloudHosted;
    }

    public boolean setIsLegacyCacheEnabled(boolean value) {
        return this._isLegacyCacheEnabled = value;
    }

    public boolean getIsLegacyCacheEnabled() {
        return this._isLegacyCacheEnabled;
    }

    public long setDatasetCacheSizeLimit(long value) {
        return this._datasetCacheSizeLimit = value;
    }

    public long getDatasetCacheSizeLimit() {
        return this._datasetCacheSizeLimit;
    }

    public long setDatasetCacheMinAge(long value) {
        return this._datasetCacheMinAge = value;
    }

    public long getDatasetCacheMinAge() {
        return this._datasetCacheMinAge;
    }

    public long setDownloadCacheSizeLimit(long value) {
        return this._downloadCacheSizeLimit = value;
    }

    public long getDownloadCacheSizeLimit() {
        return this._downloadCacheSizeLimit;
    }

    public long setDownloadCacheMinAge(long value) {
        return this._downloadCacheMinAge = value;
    }

    public long getDownloadCacheMinAge() {
        return this._downloadCacheMinAge;
    }

    public InMemoryCacheSettings setDatasetInMemoryCacheSettings(InMemoryCacheSettings value) {
        return this._datasetInMemoryCacheSettings = value;
    }

    public InMemoryCacheSettings getDatasetInMemoryCacheSettings() {
        return this._datasetInMemoryCacheSettings;
    }

    public InMemoryCacheSettings setTabularDataInMemoryCacheSettings(InMemoryCacheSettings value) {
        return this._tabularDataInMemoryCacheSettings = value;
    }

    public InMemoryCacheSettings getTabularDataInMemoryCacheSettings() {
        return this._tabularDataInMemoryCacheSettings;
    }

    public boolean setUntrustedCredentialAssignment(boolean value) {
        return this._untrustedCredentialAssignment = value;
    }

    public boolean getUntrustedCredentialAssignment() {
        return this._untrustedCredentialAssignment;
    }

    public boolean setUseTimeZoneFromUserForNamedRanges(boolean value) {
        return this._useTimeZoneFromUserForNamedRanges = value;
    }

    public boolean getUseTimeZoneFromUserForNamedRanges() {
        return this._useTimeZoneFromUserForNamedRanges;
    }

    public boolean setServerSideDataSourcesEnabled(boolean value) {
        return this._serverSideDataSourcesEnabled = value;
    }

    public boolean getServerSideDataSourcesEnabled() {
        return this._serverSideDataSourcesEnabled;
    }

    public boolean setNewLocalProcessingEnabled(boolean value) {
        return this._newLocalProcessingEnabled = value;
    }

    public boolean getNewLocalProcessingEnabled() {
        return this._newLocalProcessingEnabled;
    }
}
