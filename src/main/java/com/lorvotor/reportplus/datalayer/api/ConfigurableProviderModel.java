/*
 * Subclass of BaseProviderModel that only forwards the provider key to the parent constructor.
 */
package com.lorvotor.reportplus.datalayer.api;

public class ConfigurableProviderModel extends BaseProviderModel {

  public ConfigurableProviderModel(String providerKey) {
    super(providerKey);
  }
}
