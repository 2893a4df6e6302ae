package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.controls.CloudProviderType;
import com.lorvotor.controls.TokenState;

/**
 * @interface
 * @hideconstructor
 * @description
 * Represents a baseline interface which data provider's data source can implement to signify its agnosticism towards identity providers.
*/
public interface IProviderBaseDataSource
{
	/** Gets the account id, if applicable, for the given token state. */
String accountId(TokenState tokenState);
	/** Gets the type of cloud provider that is represented by the data source. */
CloudProviderType getCloudProviderType();
}
