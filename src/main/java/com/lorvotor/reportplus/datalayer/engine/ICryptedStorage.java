/*
 * Marker interface with no members to implement.
 */
package com.lorvotor.reportplus.datalayer.engine;

public interface ICryptedStorage {
}
