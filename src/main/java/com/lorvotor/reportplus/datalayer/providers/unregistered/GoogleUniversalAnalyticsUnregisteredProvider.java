/*
 * Keeps the old "GOOGLE_ANALYTICS" source type resolvable but unusable: every request fails
 * through the base class, with a message pointing users to Google Analytics 4.
 */
package com.lorvotor.reportplus.datalayer.providers.unregistered;

public class GoogleUniversalAnalyticsUnregisteredProvider extends UnregisteredProvider {
  public GoogleUniversalAnalyticsUnregisteredProvider() {
    super("GOOGLE_ANALYTICS");
  }

  @Override
  protected String getUnregisteredErrorMessage()
  {
    return "Google Universal Analytics data source was removed due to API sunset by Google since July 1st 2024. Use Google Analytics 4 data source instead.";
  }

}
