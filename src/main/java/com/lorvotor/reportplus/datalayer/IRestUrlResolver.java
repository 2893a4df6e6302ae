package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;

/**
 * IRestUrlResolver is used to resolve an absolute url with limit/offset for a rest or bigdata request.
 * It also collects stats, like number of requests, errors.
 */
public interface IRestUrlResolver {

  /**
   * Returns an absolute URL for the item, with limit and offset applied for paged requests.
   */
  String resolveRestUrl(IDataLayerContext context, IDataLayerUserContext userContext, BaseDataSource dataSource, BaseDataSourceItem item);
}
