/*
 * Declares the lookup of UserSettings for a given data layer user context.
 */
package com.lorvotor.reportplus.datalayer;

public interface IUserSettingsService
{
	UserSettings getUserSettings(IDataLayerUserContext context);
}
