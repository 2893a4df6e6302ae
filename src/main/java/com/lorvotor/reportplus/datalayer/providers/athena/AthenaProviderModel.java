package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

/**
 * Static accessors for the Athena settings kept in the data source and item property bags.
 */
public class AthenaProviderModel
{
    public static String dEFAULT_DATACATALOG = "AwsDataCatalog";
	public static String dATASOURCE_DATACATALOG = EngineConstants.datacatalogPropertyName;
	private static String dATASOURCE_DATABASE = EngineConstants.databasePropertyName;
	private static String dATASOURCE_OUTPUT_LOCATION = EngineConstants.outputLocationPropertyName;
	private static String dATASOURCE_REGION = EngineConstants.regionPropertyName;
	private static String dATASOURCE_WORKGROUP = EngineConstants.workgroupPropertyName;
    private static String dATASOURCEITEM_TABLE = EngineConstants.tablePropertyName;

	public static boolean getIsBlendingSupported()
	{
		return true;
	}
    
    public static String dataCatalog(BaseDataSource dataSource)
    {
        // Only a missing value (null) falls back to AwsDataCatalog. A stored empty string is
        // returned as is.
        String v = (String)dataSource.getProperties().getObjectValue(dATASOURCE_DATACATALOG);
        return v != null ? v : dEFAULT_DATACATALOG;
    }
    
    public static void setDataCatalog(BaseDataSource dataSource, String dataCatalog)
    {
        dataSource.getProperties().setObjectValue(dATASOURCE_DATACATALOG, dataCatalog);
    }
    
	public static String database(BaseDataSource ds)
    {
        // There is no default database; this returns null when the property is unset.
        return (String)ds.getProperties().getObjectValue(dATASOURCE_DATABASE);
    }

	public static void setDataBase(BaseDataSource dataSource, String database)
	{
	    dataSource.getProperties().setObjectValue(dATASOURCE_DATABASE, database);
	}

	public static String outputLocation(BaseDataSource ds)
	{
		return (String)ds.getProperties().getObjectValue(dATASOURCE_OUTPUT_LOCATION);
	}

	public static void setOutputLocation(BaseDataSource ds, String outputLocation)
	{
		// A blank value removes the key instead of storing it, so an unset output location is
		// always stored as absent rather than as an empty string.
		if (CPStringUtility.isBlank(outputLocation)) 
		{
			ds.getProperties().removeKey(dATASOURCE_OUTPUT_LOCATION);
		}
        else
		{
			ds.getProperties().setObjectValue(dATASOURCE_OUTPUT_LOCATION, outputLocation);
        }
    }

    public static void removeOutputLocation(BaseDataSource ds) {
    }
    
	/**
	 * Catalog and database are stored exactly as given, even when null or blank. Output location
	 * and workgroup drop the key when blank.
	 */
	public static void setupDataSource(BaseDataSource modelDataSource, String region, String dataCatalog, String database, String outputLocation, String workgroup)
	{
		setRegion(modelDataSource, region);
		modelDataSource.getProperties().setObjectValue(dATASOURCE_DATACATALOG, dataCatalog);
		modelDataSource.getProperties().setObjectValue(dATASOURCE_DATABASE, database);
		setOutputLocation(modelDataSource, outputLocation);
		setWorkGroup(modelDataSource, workgroup);
	}
    
    public static String table(BaseDataSourceItem modelDataSourceItem)
    {
        return (String)modelDataSourceItem.getProperties().getObjectValue(dATASOURCEITEM_TABLE);
    }
    
    public static void setupDataSourceItem(BaseDataSourceItem modelDataSourceItem, String table)
    {
    	modelDataSourceItem.getProperties().setObjectValue(dATASOURCEITEM_TABLE, table);
    }

	public static String region(BaseDataSource ds)
	{
		return (String)ds.getProperties().getObjectValue(dATASOURCE_REGION);
	}

	public static void setRegion(BaseDataSource modelDataSource, String region)
    {
        modelDataSource.getProperties().setObjectValue(dATASOURCE_REGION, region);
    }
	
	public static String workgroup(BaseDataSource ds)
	{
		return (String)ds.getProperties().getObjectValue(dATASOURCE_WORKGROUP);
	}
	
    public static void setWorkGroup(BaseDataSource modelDataSource, String workgroup)
    {
        // Same rule as the output location: a blank workgroup removes the key rather than storing
        // an empty value.
        if (CPStringUtility.isBlank(workgroup))
        {
            modelDataSource.getProperties().removeKey(dATASOURCE_WORKGROUP);
        }
        else
        {
            modelDataSource.getProperties().setObjectValue(dATASOURCE_WORKGROUP, workgroup);
        }
    }
}
