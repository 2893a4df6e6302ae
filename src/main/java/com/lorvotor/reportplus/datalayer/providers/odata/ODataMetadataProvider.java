/*
 * Entity listing for OData data sources under the ODATAPROVIDER id: the data source's Url property
 * goes to a new ODataMetadataParser, which reports the parsed metadata or an error through
 * callbacks.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.RequestCacheSettings;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;

public class ODataMetadataProvider extends ODataBaseMetadataProvider
{
	@Override
	protected String getProviderId() {
		return ProviderId;
	}

	@Override
	protected String getMainProviderIcon() {
		return null;
	}
	
	public static final String ProviderId = "ODATAPROVIDER";

	@Override
	protected TaskHandle getAllEntities(IDataLayerContext context,
										IDataLayerRequestContext requestContext,
										BaseDataSource ds,
										RequestCacheSettings cacheSettings,
										MetadataItem metadataItem,
										final DataLayerObjectSuccessBlock handler,
										DataLayerErrorBlock errorHandler) 
	{
		String baseUrl = (String)ds.getProperties().getObjectValue("Url");
		ODataMetadataParser metadataParser = new ODataMetadataParser();
		// The parser receives this handle, and the same handle is returned to the caller whether
		// or not the parse has finished.
		TaskHandle mainTask = new TaskHandle();
		// The block only forwards the parsed result to handler, which is why handler is final;
		// failures go straight to errorHandler.
		metadataParser.getMetadata(context, requestContext, ds, cacheSettings, baseUrl, mainTask, new ObjectBlock(){
			@Override
			public void invoke(Object value) {
				handler.invoke(value);
			}
		}, errorHandler);
		
		return mainTask;
	}

	
}
