/*
 * Mutable set of per-user limits, each a nullable Number, plus a list of enabled feature names
 * that isFeatureEnabled searches. Setters return the stored value, so a set can be used inside an
 * expression.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public class UserSettings {

    private Number _maxDownloadSize;
    public Number setMaxDownloadSize(Number value) { return _maxDownloadSize = value; }
    public Number getMaxDownloadSize() { return _maxDownloadSize; }

    private Number _maxInMemoryCells;
    public Number setMaxInMemoryCells(Number value) { return _maxInMemoryCells = value; }
    public Number getMaxInMemoryCells() { return _maxInMemoryCells; }

    private Number _maxStorageCells;
    public Number setMaxStorageCells(Number value) { return _maxStorageCells = value; }
    public Number getMaxStorageCells() { return _maxStorageCells; }

    private Number _maxTotalStringsSize;
    public Number setMaxTotalStringsSize(Number value) { return _maxTotalStringsSize = value; }
    public Number getMaxTotalStringsSize() { return _maxTotalStringsSize; }

    private Number _maxStringCellSize;
    public Number setMaxStringCellSize(Number value) { return _maxStringCellSize = value; }
    public Number getMaxStringCellSize() { return _maxStringCellSize; }

    /**
     * Untyped list; isFeatureEnabled compares its elements against String feature names.
     */
    private ArrayList _enabledFeatures;
    public ArrayList setEnabledFeatures(ArrayList value) { return _enabledFeatures = value; }

    public ArrayList getEnabledFeatures() { return _enabledFeatures; }


    private Number _maxFilterSize;
    public Number setMaxFilterSize(Number value) { return _maxFilterSize = value; }
    public Number getMaxFilterSize() { return _maxFilterSize; }

    /**
     * Returns false when no feature list was set, rather than failing. Otherwise it relies on the
     * list's contains, which uses equals, so the name must match exactly, including case.
     */
    public boolean isFeatureEnabled(String featureName) {
        return getEnabledFeatures() != null && this.getEnabledFeatures().contains(featureName);
    }

}
