/*
 * Quotes identifiers for Athena SQL and runs a callback against an AthenaClientAdapter built from
 * a data source and its AWS credentials. The public runWithClient uses the caller's authentication
 * when it is given. Otherwise it first obtains authentication through ProvidersHelper, and the
 * client is created inside that success callback.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.Caster;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationAws;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerAuthenticatedSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.providers.ProvidersHelper;

public class AthenaUtils
{
    /**
     * Any embedded double quote is doubled, and the whole name is then wrapped in quotes. For
     * example, my"col becomes "my""col".
     */
    public static String escapeFieldReference(String fieldName)
    {
        // Athena uses Presto under the hood, where a double quote inside an identifier is escaped by doubling it
        return "\"" + NativeStringUtility.replace(fieldName, "\"", "\"\"") + "\"";
    }
    
    public static TaskHandle runWithClient(final IDataLayerContext context,
                                              final IDataLayerRequestContext requestContext,
                                              final BaseDataSource ds,
                                              final AuthenticationInfo authInfo,
                                              final DataLayerTaskObjectBlock handler,
                                              final DataLayerErrorBlock errorHandler)
    {                                         
        // With authentication already supplied, the client is created and the handler runs
        // directly, with no lookup step.
        if (authInfo != null)
        {
            return runWithClient(ds, authInfo, context, handler);
        }
        
        return ProvidersHelper.runWithAuthenticationInfo(context, requestContext, ds, false, new DataLayerAuthenticatedSuccessBlock()
        {
            @Override
            public TaskHandle invoke(AuthenticationInfo authenticationInfo)
            {
                return AthenaUtils.runWithClient(ds, authenticationInfo, context, handler);
            }
        }, errorHandler);
    }
    
    private static TaskHandle runWithClient(BaseDataSource ds, AuthenticationInfo authInfo, IDataLayerContext context, DataLayerTaskObjectBlock handler)
    {
        // The authentication is cast to its AWS form before being given to the adapter factory. A
        // new adapter is requested on each call, and the callback's TaskHandle is returned
        // unchanged.
        AuthenticationAws authAws = Caster.dynamicCast(authInfo, AuthenticationAws.class);
        AthenaClientAdapter client = AthenaClientAdapter.create(ds, authAws, context);
        return handler.invoke(client);
    }
}
