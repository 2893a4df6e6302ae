/*
 * Marker interface for data providers, adding nothing to IProviderBase.
 */
package com.lorvotor.reportplus.datalayer;

public interface IDataProvider extends IProviderBase {
}
