package com.lorvotor.reportplus.datalayer;

/**
 * Placeholder object standing for a null value.
 * All instances are equal to each other.
 */
public class NullPlaceholder {
    /**
     * Shared instance, but the constructor is not private, so compare with equals rather than ==.
     */
    private static NullPlaceholder instance = new NullPlaceholder();
    public static NullPlaceholder getInstance() {
        return instance;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NullPlaceholder;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "<null>";
    }
}
