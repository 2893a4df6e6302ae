package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;

/**
 * @interface
 * @hideconstructor
 * @description
 * Data provider's data source must implement this interface to allow application developer provide generic OAuth schema information
 * used for signing requests to the provider infrastructure. 
*/
public interface IGenericOAuthConfigurableProvider
{
	/** Invoked to allow the host to provide custom OAuth identity provider metadata for the given data source. */
GenericOAuthConfiguration getGenericOAuthConfiguration(BaseDataSource model);
}
