/*
 * Holds four dataset storage limits as Number values, set once in the constructor through private
 * setters. They cannot change afterwards. Values are stored as given, with no range checks, and
 * null is accepted.
 */
package com.lorvotor.reportplus.datalayer.engine;

public class DatasetStorageParams {
    public DatasetStorageParams(Number maxInMemoryCells, Number maxStorageCells, Number maxTotalStringsSize, Number maxStringSize) {
        setMaxInMemoryCells(maxInMemoryCells);
        setMaxStorageCells(maxStorageCells);
        setMaxTotalStringsSize(maxTotalStringsSize);
        setMaxStringSize(maxStringSize);
    }

    /**
     * Private, so only the constructor can assign the limit.
     */
    private Number setMaxInMemoryCells(Number value) {
        _maxInMemoryCells = value;
        return value;
    }

    public Number getMaxInMemoryCells() {
        return _maxInMemoryCells;
    }

    /**
     * Whatever the constructor received, including null.
     */
    private Number _maxInMemoryCells;

    private Number setMaxStorageCells(Number value) {
        _maxStorageCells = value;
        return value;
    }

    public Number getMaxStorageCells() {
        return _maxStorageCells;
    }

    private Number _maxStorageCells;

    private Number setMaxTotalStringsSize(Number value) {
        _maxTotalStringsSize = value;
        return value;
    }

    public Number getMaxTotalStringsSize() {
        return _maxTotalStringsSize;
    }

    private Number _maxTotalStringsSize;

    private Number setMaxStringSize(Number value) {
        _maxStringSize = value;
        return value;
    }

    public Number getMaxStringSize() {
        return _maxStringSize;
    }

    private Number _maxStringSize;

}
