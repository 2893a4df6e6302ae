/*
 * Implements IProviderModel around a key fixed at construction, with naming hooks that produce no
 * text.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

/**
 * Provider model that only carries a provider key.
 */
public class BaseProviderModel implements IProviderModel {
  
  private String providerKey;
  
  public BaseProviderModel(String providerKey) {
    this.providerKey = providerKey;
  }
  
  public String getProviderKey() {
    return providerKey;
  } 
  
  /**
   * Returns null for every data source. A subclass can override this to supply a subtitle.
   */
  public String dataSourceSelectorSubtitle(BaseDataSource dataSource) {
    return null;
  }
  
  public String dataSourceItemFriendlyName(BaseDataSourceItem dataSourceItem) {
    return null;
  }
}
