package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.controls.AzureAnalysisServicesOAuthProvider;
import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.ProviderBase;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

public class AzureAnalysisServicesProviderModel {
	private static String CONNECTION_MODE_HTTP = "HTTP";
	public static boolean isAzureURL(String url) {
		return url != null && NativeStringUtility.startsWith(url, "asazure://");
	}
	public static void setupDataSource(BaseDataSource dataSource) {		
        dataSource.getProperties().setObjectValue(EngineConstants.modePropertyName,CONNECTION_MODE_HTTP);
	}
	public static void setURL(BaseDataSource dataSource, String url) {
        dataSource.getProperties().setObjectValue(EngineConstants.urlPropertyName,url);
	}
    public static String getURL(BaseDataSource dataSource) {
    	return (String)dataSource.getProperties().getObjectValue(EngineConstants.urlPropertyName);
	}
	public static void setAccountId(BaseDataSource dataSource, ProviderBase provider) {		
        dataSource.getProperties().setObjectValue(EngineConstants.accountIdPropertyName, AzureAnalysisServicesOAuthProvider.accountId(provider.convertToString()));
	}
	public static String getAccountId(BaseDataSource dataSource) {
    	return (String)dataSource.getProperties().getObjectValue(EngineConstants.accountIdPropertyName);
    }
	public static boolean hasValidURL(BaseDataSource dataSource) {
        String url = (String)dataSource.getProperties().getObjectValue(EngineConstants.urlPropertyName);
        return isAzureURL(url);		
	}
	/**
	 * Sets the mode first and skips the account id when provider is null. It always writes the
	 * URL, even a null one.
	 */
	public static void setupDataSource(BaseDataSource dataSource, ProviderBase provider, String url ) {
		setupDataSource(dataSource);
		
		if (provider != null)
			setAccountId(dataSource, provider);
        
		setURL(dataSource,url);
	}
	public static String serverName(String asazureUrl) {
		String path = CPStringUtility.getPathFromURI(asazureUrl);
		// A null or empty path is returned unchanged; otherwise the substring is taken from index
		// 1, skipping the path's first character.
		return CPStringUtility.isNullOrEmpty(path) ? path : NativeStringUtility.substring(path,1,path.length()-1);
		
	}
}
