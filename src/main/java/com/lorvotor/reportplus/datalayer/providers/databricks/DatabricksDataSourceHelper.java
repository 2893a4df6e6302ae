/*
 * Reads, writes and removes the Databricks "HttpPath" setting, either in a data source's property
 * dictionary or in a raw JSON connection object, always under the same shared property name.
 */
package com.lorvotor.reportplus.datalayer.providers.databricks;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.providers.sql.SqlBasedDataSourceHelper;

public class DatabricksDataSourceHelper extends SqlBasedDataSourceHelper {
	public static int defaultPort = 443;

	private static String httpPathPropertyName = "HttpPath";
	public static String getHttpPath(BaseDataSource dataSource)
	{
		// The cast assumes the stored value is a String; any other type stored under this key
		// throws ClassCastException.
		return (String)dataSource.getProperties().getObjectValue(httpPathPropertyName);
	}
	public static void setHttpPath(BaseDataSource dataSource, String httpPath)
	{
		dataSource.getProperties().setObjectValue(httpPathPropertyName, httpPath);
	}
	public static String getHttpPathFromProperties(NativeTypedDictionary properties)
	{
		return (String)(properties.getObjectValue(httpPathPropertyName));
	}
	public static String getHttpPathFromConnection(CPJSONObject properties)
	{
		// A missing key returns null without calling resolveStringForKey.
		if (properties.containsKey(httpPathPropertyName))
		{
			return properties.resolveStringForKey(httpPathPropertyName);
		}
		else
		{
			return null;
		}
	}
	public static void removeHttpPath(BaseDataSource dataSource)
	{
		dataSource.getProperties().removeKey(httpPathPropertyName);
	}
}
