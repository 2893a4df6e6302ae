/*
 * Lets users browse Athena metadata through the shared SQL metadata provider: databases, tables
 * and views, data catalogs and workgroups. Each listing gets a client from
 * AthenaUtils.runWithClient, casts it to AthenaClientAdapter and hands the caller's success and
 * error handlers to the adapter, so results arrive asynchronously. getAdditionalMetadataItems
 * picks a listing or an account lookup from the request's parameter name and turns plain string
 * lists into MetadataItem lists. getProviderMetadata describes what the provider supports,
 * including the fixed set of pre-calculated functions.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.StringBlock;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.AuthenticationInfo;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerMetadataItemListSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTaskObjectBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;
import com.lorvotor.reportplus.datalayer.api.MetadataProviderAdditionalMetadataRequest;
import com.lorvotor.reportplus.datalayer.api.PropertyDescriptor;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.ProviderMetadata;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;
import com.lorvotor.reportplus.datalayer.providers.WebBasedProvidersUtility;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBaseMetadataProvider;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlElementType;

import java.util.ArrayList;

public class AthenaMetadataProvider extends SqlBaseMetadataProvider
{
	@Override

    protected void addDbElements(String database, ArrayList result, ArrayList dbRecords, SqlElementType elementType) {}

	/**
	 * Passes null authentication, so runWithClient looks up credentials from the request context
	 * before listing. Databases are listed inside the data source's catalog, which is
	 * AwsDataCatalog when the data source has none set.
	 */
	@Override
    protected TaskHandle getDatabases(final IDataLayerContext context,
            final IDataLayerRequestContext requestContext,
            final BaseDataSource ds,
            final AuthenticationInfo authenticationInfo,
			final DataLayerListSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        return AthenaUtils.runWithClient(context, requestContext, ds, null, new DataLayerTaskObjectBlock()
        {
            @Override
            public TaskHandle invoke(Object clientObj)
            {
                return ((AthenaClientAdapter)clientObj).listDatabases(AthenaProviderModel.dataCatalog(ds), handler, errorHandler);
            }
        }, errorHandler);
    }
    
    /**
     * Static so getAdditionalMetadataItems can reuse it. It always passes null authentication, so
     * credentials are always looked up from the request context. The handler gets whatever list
     * the adapter produces.
     */
    public static TaskHandle listDataCatalogs(final IDataLayerContext context,
            final IDataLayerRequestContext requestContext,
            final BaseDataSource ds,
            final DataLayerListSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        return AthenaUtils.runWithClient(context, requestContext, ds, null, new DataLayerTaskObjectBlock()
        {
            @Override
            public TaskHandle invoke(Object clientObj)
            {
                return ((AthenaClientAdapter)clientObj).listDataCatalogs(handler, errorHandler);
            }
        }, errorHandler);
    }
    
    /**
     * Unlike the other listings, this takes explicit authentication. A non-null authInfo is used
     * directly and skips the lookup. Null falls back to resolving credentials from the request
     * context.
     */
    public static TaskHandle listWorkGroups(final IDataLayerContext context,
            final IDataLayerRequestContext requestContext,
            final BaseDataSource ds,
            final AuthenticationInfo authInfo,
            final DataLayerListSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        return AthenaUtils.runWithClient(context, requestContext, ds, authInfo, new DataLayerTaskObjectBlock()
        {
            @Override
            public TaskHandle invoke(Object clientObj)
            {
                return ((AthenaClientAdapter)clientObj).listWorkGroups(handler, errorHandler);
            }
        }, errorHandler);
    }

	@Override
    protected int getDefaultPort()
    {
        return 0;
    }

	@Override
    protected String getMainProviderIcon()
    {
        return null;
    }

	@Override
    protected String getProviderId()
    {
        return ProviderKeys.athenaProviderKey;
    }


    /**
     * Chooses a branch by comparing the request's parameter name with three engine constants. An
     * unknown or null name falls through to the last branch. Each branch returns a TaskHandle, so
     * callers always get one, even when nothing asynchronous runs.
     */
    @Override
    public TaskHandle getAdditionalMetadataItems(final IDataLayerContext context,
                                        final MetadataProviderAdditionalMetadataRequest request,
                                        final DataLayerMetadataItemListSuccessBlock handler,
                                        final DataLayerErrorBlock errorHandler)
    {
        if(EngineConstants.athenaDataCatalogs.equals(request.getParameterName()))
        {
            IDataLayerRequestContext rc = request.getContext();
            BaseDataSource bs = request.getDataSource();
            // Uses the request's context and data source but not its authentication info, so
            // catalog listing always resolves credentials itself.
            return listDataCatalogs(context, rc, bs, new DataLayerListSuccessBlock()
            {
                @Override
                public void invoke(ArrayList list) {
                    // expected to return ArrayList of MetadataItem's
                    // so we convert list to ArrayList<MetadataItem>
                    handler.invoke(convertToAdditionalMetadataItemList(list));
                }
            }, errorHandler);    
        } 
        else if(EngineConstants.athenaWorkgroups.equals(request.getParameterName()))
        {
            IDataLayerRequestContext rc = request.getContext();
            BaseDataSource bs = request.getDataSource();
            // The request's authentication info may be null, in which case runWithClient resolves
            // credentials from the request context.
            return listWorkGroups(context, rc, bs, request.getAuthenticationInfo(), new DataLayerListSuccessBlock()
            {
                @Override
                public void invoke(ArrayList list) {
                    // expected to return ArrayList of MetadataItem's
                    // so we convert list to ArrayList<MetadataItem>
                    handler.invoke(convertToAdditionalMetadataItemList(list));
                }
            }, errorHandler);    
        }
        else if(EngineConstants.accountIdPropertyName.equals(request.getParameterName()))
        {
            // The account id comes back as a single MetadataItem that has only its id set; its
            // display name is left unset.
            return WebBasedProvidersUtility.getAccount(request.getAuthenticationInfo(), request.getDataSource(), new StringBlock()
            {
                @Override
                public void invoke(String account) {
                    ArrayList<MetadataItem> list = new ArrayList<MetadataItem>();
                    MetadataItem mi = new MetadataItem();
                    mi.setId(account);
                    list.add(mi);
                    handler.invoke(list);
            }}, errorHandler);
        }
        else
        {
            // Unrecognised parameters are answered at once with an empty list, before the handle
            // is returned.
            handler.invoke(new ArrayList<MetadataItem>());
            return new TaskHandle();
        }
    }
    
    /**
     * Casts each entry to String and uses it as both display name and id. For example, ["primary",
     * "sales"] becomes two items whose id and name are "primary" and "sales". An empty input gives
     * an empty list, and a non-String entry throws ClassCastException.
     */
    private static ArrayList<MetadataItem> convertToAdditionalMetadataItemList(ArrayList stringList) 
    {
        ArrayList<MetadataItem> mItems = new ArrayList<MetadataItem>();
        for (int i = 0; i < stringList.size(); i++)
        {
            MetadataItem item = new MetadataItem();
            item.setDisplayName((String)stringList.get(i));
            item.setId((String)stringList.get(i));
            mItems.add(item);
        }
        return mItems;
    }

	@Override
    protected TaskHandle getTablesAndViews(final IDataLayerContext context,
            final IDataLayerRequestContext requestContext,
            final BaseDataSource ds,
            final String database,
			final DataLayerListSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        return AthenaUtils.runWithClient(context, requestContext, ds, null, new DataLayerTaskObjectBlock()
        {
            @Override
            public TaskHandle invoke(Object clientObj)
            {
                // Tables are listed for the named database within the data source's catalog, which
                // falls back to the default catalog when unset.
                return ((AthenaClientAdapter)clientObj).listTables(AthenaProviderModel.dataCatalog(ds), database, handler, errorHandler);
            }
        }, errorHandler);
    }


	/**
	 * Builds a new object on each call. The data source property descriptor list is empty.
	 * Server-side aggregation is supported and not optional, so queries are always aggregated on
	 * the server. Of the account types, only AWS accounts are allowed.
	 */
	@Override
	public ProviderMetadata getProviderMetadata(IDataLayerContext context) 
	{
		ProviderMetadata metadata = new ProviderMetadata();
		metadata.setDisplayName(getProviderLocalizedName());
		metadata.setGroupId("GROUP-DATASTORES");
		metadata.setId(getProviderId());
		metadata.setIsContainer(true);
		metadata.setIsResourceBased(false);
		metadata.setItemType("METADATA-ITEM-TYPE-PROVIDER");
		metadata.setIconId("METADATA-ITEM-TYPE-PROVIDER");
		ArrayList<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		metadata.setDataSourceProperties(properties);
		metadata.setSupportedPreCalculatedFunctions(supportedPreCalculatedFunctions());
		metadata.setServerSideAggregationSupported(true);
		metadata.setServerSideAggregationOptional(false);
		metadata.setIsBlendingSupported(AthenaProviderModel.getIsBlendingSupported());
		metadata.setSameDatasourceServerSideCompositeSupported(true);
		metadata.setIsMachineLearningIntegrationSupported(false);
        metadata.setAllowsAwsAccountType(true);
        metadata.setAllowsGenericAccountType(false);
        metadata.setAllowsOAuthAccountType(false);
        return metadata;
    }
    
    /**
     * Returns a new list on each call, so a caller that changes the returned list does not affect
     * later metadata objects.
     */
    private static ArrayList<String> supportedPreCalculatedFunctions()
    {
        ArrayList<String> list = new ArrayList<String>();
        list.add("FALSE");             
        list.add("TRUE");              
        list.add("IF");               
        list.add("NOT");               
        list.add("AND");               
        list.add("OR");                
        list.add("DATE");             
        list.add("TIME");              
        list.add("HOUR");              
        list.add("MINUTE");             
        list.add("SECOND");            
        list.add("MILLISECOND");        
        list.add("DAY");               
        list.add("MONTH");             
        list.add("YEAR");              
        list.add("QUARTER");          
        list.add("WEEKDAY");          
        list.add("NOW");              
        list.add("TODAY");              
        list.add("MONTHNAME");      
        list.add("MONTHSHORTNAME");     
        list.add("EMPTY");             
        list.add("ISEMPTY");          
        list.add("TRIM");              
        list.add("UPPER");             
        list.add("LOWER");             
        list.add("LEN");               
        list.add("FIND");             
        list.add("MID");               
        list.add("REPLACE");        
        list.add("CONCATENATE");        
        list.add("ABS");            
        list.add("EXP");               
        list.add("LOG10");         
        list.add("SIGN");            
        list.add("SQRT");           
        list.add("TRUNC");          
        list.add("LOG");              
        list.add("MOD");              
        list.add("RAND");             
        list.add("RANDBETWEEN");      
        list.add("ENDOFMONTH");       
        list.add("DATEDIFF");      
        return list;
    }
}
