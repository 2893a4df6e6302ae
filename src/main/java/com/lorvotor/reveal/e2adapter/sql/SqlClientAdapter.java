/*
 * Adapts an ISqlQueryLoader, and optionally an IConnectionVerifier, to the ISqlClient contract
 * that the data layer calls. A data query turns the requested field list into a table schema and
 * lets the IDataLoader prepare with it. It then hands the query to the query loader, along with a
 * service locator built from the two contexts. A connection check goes through the verifier and
 * first resolves credentials when none were passed in. runMetadataQuery throws
 * UnsupportedOperationException.
 */
package com.lorvotor.reveal.e2adapter.sql;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;
import com.lorvotor.reportplus.datalayer.providers.sql.ISqlClient;
import com.lorvotor.reveal.core.sql.ISqlQueryLoader;
import com.lorvotor.reveal.e2adapter.IConnectionVerifier;

import java.util.ArrayList;

public class SqlClientAdapter implements ISqlClient {
    private ISqlQueryLoader sqlQueryLoader;
    private IConnectionVerifier connectionVerifier;
    /**
     * Only read when verifyConnection has to resolve credentials itself; it is handed to
     * ProvidersHelper.runWithAuthenticationInfo, and that helper decides its effect.
     */
    private boolean failIfEmptyCredentials;

    /**
     * Builds the adapter with no verifier and the credentials flag set to false, so
     * verifyConnection on such an instance goes straight to the success handler.
     */
    public SqlClientAdapter(ISqlQueryLoader sqlQueryLoader)
    {
        this(sqlQueryLoader, null, false);
    }

    public SqlClientAdapter(ISqlQueryLoader sqlQueryLoader, IConnectionVerifier connectionVerifier, boolean failIfEmptyCredentials) {
        this.sqlQueryLoader = sqlQueryLoader;
        this.connectionVerifier = connectionVerifier;
        this.failIfEmptyCredentials = failIfEmptyCredentials;
    }

    @Override
    public TaskHandle runDataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext,
                                   BaseDataSource ds, BaseDataSourceItem dsItem, String query, ArrayList<Field> fieldList, IDataLoader loader, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        // A null field list is reported through errorHandler rather than thrown, and a new
        // TaskHandle is still returned; an empty but non-null list carries on with an empty
        // schema.
        if(fieldList == null)
        {
            errorHandler.invoke(new ReportPlusError("No fields specified"));
            return new TaskHandle();
        }
        ArrayList<TableSchemaColumn> schema = new ArrayList<TableSchemaColumn>();
        // Builds one schema column per field, in field order, from its name, label and type; for
        // example, fields [id, name] give a two-column schema in that order.
        for(int i = 0; i<fieldList.size(); i++)
        {
            Field field = fieldList.get(i);
            schema.add(new TableSchemaColumn(field.getFieldName(), field.getFieldLabel(), field.getFieldType()));
        }

        // The loader must be prepared before the query runs; a null result ends the call here.
        // errorHandler is passed into prepare, and this method does not invoke it on that path.
        if(loader.prepare(schema, context, errorHandler) == null)
            return new TaskHandle();

        // A service locator is created for this request on every call; handler and errorHandler go
        // through unchanged, so results and failures come from the query loader.
        return sqlQueryLoader.runDataQuery(context.getServiceLocatorFactory().create(context, requestContext), ds, dsItem, query, null, fieldList, loader, handler, errorHandler);
    }

    @Override
    public TaskHandle runMetadataQuery(IDataLayerContext context, IDataLayerRequestContext requestContext, BaseDataSource ds, String query, boolean isDatabasesQuery, DataLayerListSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskHandle verifyConnection(final IDataLayerContext context, final IDataLayerRequestContext requestContext, final BaseDataSource ds, AuthenticationInfo authenticationInfo, final DataLayerSuccessBlock handler, final DataLayerErrorBlock errorHandler)
    {
        // without a verifier the connection is reported as valid
        if(connectionVerifier != null)
        {
            // resolve the credentials first when none were passed in
            if(authenticationInfo == null)
                return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, ds, failIfEmptyCredentials, new DataLayerAuthenticatedSuccessBlock() {
                    @Override
                    public TaskHandle invoke(AuthenticationInfo authInfo) {
                        // Runs only after the credentials are resolved; the verifier gets the
                        // resolved authInfo and a service locator created at that point.
                        return connectionVerifier.verifyConnection(context.getServiceLocatorFactory().create(context, requestContext), ds, authInfo, handler, errorHandler);
                    }
                }, errorHandler);
            else
                return connectionVerifier.verifyConnection(context.getServiceLocatorFactory().create(context, requestContext), ds, authenticationInfo, handler, errorHandler);
        }
        else
        {
            // The success handler is called synchronously, before the empty handle is returned.
            handler.invoke();
            return new TaskHandle();
        }
    }
}
