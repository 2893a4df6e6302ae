/*
 * Reads and writes Athena connection settings kept in the property bags of data sources and data
 * source items, under keys taken from EngineConstants. Each getter casts the stored value to
 * String and returns null when the key is absent. The one exception is dataCatalog, which falls
 * back to AwsDataCatalog. The output location and workgroup setters remove the key for blank input
 * instead of storing it.
 */
package com.lorvotor.reportplus.datalayer.providers.athena;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class AthenaProviderModel
{
    /**
     * Catalog reported by dataCatalog when the data source has no catalog property. It is a
     * public, non-final static, so any assignment changes the fallback for every caller.
     */
    public static String DEFAULT_DATACATALOG = "AwsDataCatalog";
	public static String DATASOURCE_DATACATALOG = EngineConstants.datacatalogPropertyName;
	private static String DATASOURCE_DATABASE = EngineConstants.databasePropertyName;
	private static String DATASOURCE_OUTPUT_LOCATION = EngineConstants.outputLocationPropertyName;
	private static String DATASOURCE_REGION = EngineConstants.regionPropertyName;
	private static String DATASOURCE_WORKGROUP = EngineConstants.workgroupPropertyName;
    private static String DATASOURCEITEM_TABLE = EngineConstants.tablePropertyName;

	public static boolean getIsBlendingSupported()
	{
		return true;
	}
    
    public static String dataCatalog(BaseDataSource dataSource)
    {
        // A stored value that is not a String makes this cast throw ClassCastException instead of
        // falling back.
        String v = (String)dataSource.getProperties().getObjectValue(DATASOURCE_DATACATALOG);
        return v != null ? v : DEFAULT_DATACATALOG;
    }
    
    public static void setDataCatalog(BaseDataSource dataSource, String dataCatalog)
    {
        dataSource.getProperties().setObjectValue(DATASOURCE_DATACATALOG, dataCatalog);
    }
    
	public static String database(BaseDataSource ds)
    {
        return (String)ds.getProperties().getObjectValue(DATASOURCE_DATABASE);
    }

	public static void setDataBase(BaseDataSource dataSource, String database)
	{
	    dataSource.getProperties().setObjectValue(DATASOURCE_DATABASE, database);
	}

	public static String outputLocation(BaseDataSource ds)
	{
		return (String)ds.getProperties().getObjectValue(DATASOURCE_OUTPUT_LOCATION);
	}

	/**
	 * For a blank value as judged by CPStringUtility.isBlank, such as "", the key is removed, so
	 * outputLocation then returns null instead of the blank string.
	 */
	public static void setOutputLocation(BaseDataSource ds, String outputLocation)
	{
		if (CPStringUtility.isBlank(outputLocation)) 
		{
			ds.getProperties().removeKey(DATASOURCE_OUTPUT_LOCATION);
		}
        else
		{
			ds.getProperties().setObjectValue(DATASOURCE_OUTPUT_LOCATION, outputLocation);
        }
    }

    public static void removeOutputLocation(BaseDataSource ds) {
    }
    
	/**
	 * Region, catalog and database are stored exactly as given, even when null or blank. Output
	 * location and workgroup go through setters that remove the key when the value is blank.
	 */
	public static void setupDataSource(BaseDataSource modelDataSource, String region, String dataCatalog, String database, String outputLocation, String workgroup)
	{
		setRegion(modelDataSource, region);
		modelDataSource.getProperties().setObjectValue(DATASOURCE_DATACATALOG, dataCatalog);
		modelDataSource.getProperties().setObjectValue(DATASOURCE_DATABASE, database);
		setOutputLocation(modelDataSource, outputLocation);
		setWorkGroup(modelDataSource, workgroup);
	}
    
    public static String table(BaseDataSourceItem modelDataSourceItem)
    {
        return (String)modelDataSourceItem.getProperties().getObjectValue(DATASOURCEITEM_TABLE);
    }
    
    public static void setupDataSourceItem(BaseDataSourceItem modelDataSourceItem, String table)
    {
    	modelDataSourceItem.getProperties().setObjectValue(DATASOURCEITEM_TABLE, table);
    }

	public static String region(BaseDataSource ds)
	{
		return (String)ds.getProperties().getObjectValue(DATASOURCE_REGION);
	}

	public static void setRegion(BaseDataSource modelDataSource, String region)
    {
        modelDataSource.getProperties().setObjectValue(DATASOURCE_REGION, region);
    }
	
	public static String workgroup(BaseDataSource ds)
	{
		return (String)ds.getProperties().getObjectValue(DATASOURCE_WORKGROUP);
	}
	
    /**
     * Follows the same blank-removes-key rule as setOutputLocation, so workgroup returns null
     * after a blank value is set.
     */
    public static void setWorkGroup(BaseDataSource modelDataSource, String workgroup)
    {
        if (CPStringUtility.isBlank(workgroup))
        {
            modelDataSource.getProperties().removeKey(DATASOURCE_WORKGROUP);
        }
        else
        {
            modelDataSource.getProperties().setObjectValue(DATASOURCE_WORKGROUP, workgroup);
        }
    }
}
