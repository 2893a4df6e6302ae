package com.lorvotor.reportplus.datalayer.api;

/**
 * @interface
 * @hideconstructor
 * @description
 * Data provider must implement this interface to instruct the RP infrastructure that it wants to be instantiated
 * with a data source item.
*/
public interface IProviderNeedsDataSourceItemOnInstantiation
{
}
