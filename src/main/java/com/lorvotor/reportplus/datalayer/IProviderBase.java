package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

/**
 * Represents a data provider that is used to fetch data for widgets.
 * There is a data provider for each data source type we support.
 */
public interface IProviderBase {

  /**
   * Key that identifies this provider's data source type.
   */
  String getProviderKey();

  /**
   * Checks the connection only. The returned TaskHandle refers to the running check.
   */
  TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, DataLayerSuccessBlock success, DataLayerErrorBlock error);

  /**
   * Checks the data source described in the request.
   */
  TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock success, DataLayerErrorBlock error);

  /**
   * Supplies metadata for this provider's sources.
   */
  IMetadataProvider getMetadataProvider();

  /**
   * Clears all of this provider's cached data.
   */
  void clearCache();

  /**
   * Clears cached data for one data source only.
   */
  void clearDataSourceCache(BaseDataSource dataSource);

  /**
   * The dataset provider uses this to generate a cache key that tells if there are any changes in the underlying database that would break logon for example.
   * Provides information about current cache key for the dataSource
   */
  void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext request, BaseDataSource dataSource, BaseDataSourceItem selectedItem, DataLayerStringSuccessBlock success, DataLayerErrorBlock error);
}
