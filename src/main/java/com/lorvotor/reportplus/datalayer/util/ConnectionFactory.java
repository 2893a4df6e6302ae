/*
 * Abstracts how connections are created, checked and closed, so ConnectionPool can manage any
 * connection kind as a plain Object. The pool treats a null result from createConnection as
 * failure.
 */
package com.lorvotor.reportplus.datalayer.util;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;

public interface ConnectionFactory {

    Object createConnection(final IDataLayerContext context, final BaseDataSource dataSource, final AuthenticationInfo authInfo, final DataLayerErrorBlock errorHandler);

    boolean isConnectionAlive(Object connection);

    void closeConnection(Object connection);

}
