/*
 * Declares the operations an SSAS client offers the data layer. These are fetching a named schema
 * dataset with restrictions, running an MDX query for a data source item, verifying a connection,
 * checking whether empty credentials are allowed, and restarting.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.XmlaDataSpec;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.xmla.XmlaMetadata;

import java.util.HashMap;

public interface ISsasNativeClient {
    
	/**
	 * The TaskHandle-returning methods report results through their success block and failures
	 * through their error block, not through the return value.
	 */
	public TaskHandle getSchemaDataset(IDataLayerContext context, IDataLayerRequestContext baseContext,
            BaseDataSource dataSource,
            AuthenticationInfo authInfo, String schemaName, HashMap restrictions, DataLayerListSuccessBlock successBlock, DataLayerErrorBlock errorHandler);

    public TaskHandle executeQuery(IDataLayerContext context, IDataLayerRequestContext baseContext,
            BaseDataSource dataSource,
            BaseDataSourceItem dataSourceItem,
            AuthenticationInfo authInfo,
            XmlaMetadata metadata,
            XmlaDataSpec dataSpec, String mdx, boolean setXmlSchemaToDimensions, DataLayerDataTableSuccessBlock successBlock, final DataLayerErrorBlock errorHandler);

    public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request, final DataLayerSuccessBlock successBlock, final DataLayerErrorBlock errorHandler);
    /**
     * Answers synchronously, unlike the callback-based methods above.
     */
    public boolean supportsEmptyCredentials(IDataLayerContext baseContext, BaseDataSource dataSource);

    public void restart();
}
