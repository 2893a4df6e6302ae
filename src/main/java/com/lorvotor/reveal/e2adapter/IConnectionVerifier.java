/*
 * Declares one operation that checks a data source connection using the given authentication,
 * taking a service locator, success and error blocks, and returning a TaskHandle.
 */
package com.lorvotor.reveal.e2adapter;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reveal.core.IServiceLocator;

/**
 * Verifies a connection to a data source.
 */
public interface IConnectionVerifier
{
    TaskHandle verifyConnection(IServiceLocator serviceLocator, BaseDataSource dataSource, AuthenticationInfo authInfo, DataLayerSuccessBlock onSuccess, DataLayerErrorBlock onError);
}
