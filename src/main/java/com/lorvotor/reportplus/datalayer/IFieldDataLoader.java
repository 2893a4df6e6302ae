package com.lorvotor.reportplus.datalayer;

/**
 * Interface for loading data for a field (dimension)
 * in a dataset.
 */
public interface IFieldDataLoader {
    /**
     * Called once for each value loaded into the field.
     */
    void addValue(Object value);

    /**
     * Ends the addValue calls; the flag reports whether loading succeeded.
     */
    void finished(boolean success);
}
