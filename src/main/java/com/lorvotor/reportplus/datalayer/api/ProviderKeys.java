/*
 * Holds the string identifiers for providers, data sources and provider settings as static fields,
 * which other code reads directly without creating an instance. The fields are not final, so
 * assigning a new value to one changes what every later reader sees. Each value is distinct from
 * every other one here, so no two names resolve to the same identifier.
 */
package com.lorvotor.reportplus.datalayer.api;

/**
 * String identifiers for providers, data sources and provider settings.
 */
public class ProviderKeys {

	/**
	 * Some providers have both a provider key and a separate "__"-prefixed data source key:
	 * in-memory, Excel, Google Sheets, CSV, local, JSON and asset. Keep each pair distinct.
	 */
	public static String inMemoryProviderKey = "InMemory";
	public static String inMemoryDataSourceKey = "__INMEMORY";
	public static String excelProviderKey = "EXCELLOCALFILEPROVIDER";
	public static String excelDataSourceKey = "__EXCEL";
	public static String googleSheetProviderKey = "GOOGLESHEETLOCALFILEPROVIDER";
	/**
	 * Unlike the other data source keys, this one is mixed case after the "__" prefix ("GSheet"),
	 * so it must be matched exactly as written.
	 */
	public static String googleSheetDataSourceKey = "__GSheet";
	/**
	 * Values mix case styles ("InMemory" versus upper-case names). Keep them exactly as written,
	 * since Java string equality is case-sensitive.
	 */
	public static String csvDataSourceKey = "__CSV";
	/**
	 * CSV is the one pair declared data source key first. The pairing is still "__CSV" with
	 * "CSVLOCALFILEPROVIDER".
	 */
	public static String csvProviderKey = "CSVLOCALFILEPROVIDER";
	public static String dropboxProviderKey = "DROPBOXPROVIDER";
	public static String oneDriveProviderKey = "ONEDRIVEPROVIDER";
	public static String boxProviderKey = "BOXPROVIDER";
	public static String googleDriveProviderKey = "GOOGLEDRIVEPROVIDER";
	public static String localFileProviderKey = "LOCALFILE";
	/**
	 * The data source partner of "LOCALFILE" is named localDataKey rather than ending in
	 * DataSourceKey. The JSON pair below follows the same naming with jsonDataKey.
	 */
	public static String localDataKey = "__LOCAL";
	public static String sharepointProviderKey = "SHAREPOINT";
	public static String salesforceProviderKey = "SALESFORCE";
	public static String dynamicsCRMProviderKey = "DYNAMICS_CRM";
	public static String sqlServerProviderKey = "SQLSERVER";
	public static String ssasProviderKey = "ANALYSISSERVICES";
	public static String ssrsProviderKey = "SSRS";
	public static String mySQLProviderKey = "MYSQL";
	public static String oracleProviderKey = "ORACLE";
	public static String sybaseProviderKey = "SYBASE";
	public static String postgresProviderKey = "POSTGRES";
	public static String hiveProviderKey = "HIVE";
	public static String twitterProviderKey = "TWITTER";
	public static String facebookProviderKey = "FACEBOOK";
	public static String flurryProviderKey = "FLURRY";
	public static String appFiguresProviderKey = "APPFIGURES";
	public static String marketoProviderKey = "MARKETO";
	public static String hubSpotProviderKey = "HUBSPOT";
	public static String oDataProviderKey = "ODATAPROVIDER";
	public static String imapProviderKey = "IMAP";
	public static String uservoiceProviderKey = "USERVOICE";
	public static String webServiceProviderKey = "WEBSERVICE";
	public static String bambooProviderKey = "BAMBOO_HR";
	public static String compositeProviderKey = "COMPOSITE";
	public static String jsonProviderKey = "JSON";
	public static String jsonDataKey = "__JSON";
	public static String tfsProviderKey = "TFS";
	public static String restProviderKey = "REST";
	public static String azureSQLProviderKey = "AZURE_SQL";
	public static String azureSynapseProviderKey = "AZURE_SYNAPSE";
	public static String notImplementedProviderKey = "NOT_IMPLEMENTED";
	public static String bigQueryProviderKey = "BIG_QUERY";
	public static String mariaDBProviderKey = "MARIADB";
	public static String dataDotWorldProviderKey = "DATA_DOT_WORLD";
	public static String azureAnalysisServicesKey = "AZURE_ANALYSIS_SERVICES";
	public static String quickBooksProviderKey = "QUICK_BOOKS";
	/**
	 * "QUICK_BOOKS" is a prefix of "QUICK_BOOKS_DESKTOP", so any comparison of keys needs full
	 * equality; a startsWith check would match both. The same holds for SLINGSHOT,
	 * GOOGLE_ANALYTICS, LINKEDIN, FACEBOOK and SALESFORCE further down.
	 */
	public static String quickBooksDesktopProviderKey = "QUICK_BOOKS_DESKTOP";
	public static String googleAdsProviderKey = "GOOGLE_ADS";
	public static String athenaProviderKey = "AMAZON_ATHENA";
	public static String redshiftProviderKey = "AMAZON_REDSHIFT";
	public static String cubeDevProviderKey = "CUBE_DEV_TABULAR";
	public static String s3ProviderKey = "AMAZON_S3";
	public static String snowflakeProviderKey = "SNOWFLAKE";
	public static String instagramProviderKey = "INSTAGRAM";
	public static String linkedInProviderKey = "LINKEDIN";
	public static String slingshotProviderKey = "SLINGSHOT";
	public static String slingshotAnalyticsProviderKey = "SLINGSHOT_ANALYTICS";
	public static String salesForceMarketingCloudProviderKey = "SALESFORCE_MARKETING_CLOUD";
	public static String assetProviderKey = "ASSET_PROVIDER";
	/**
	 * Closes the last provider/data source pair, "ASSET_PROVIDER" with "__ASSET".
	 */
	public static String assetDataSourceKey = "__ASSET";
	public static String googleSearchProviderKey = "GOOGLE_SEARCH_CONSOLE";
	public static String dataAgentInfoProviderKey = "DATA_AGENT_INFO";
	public static String googleAnalyticsProviderKey = "GOOGLE_ANALYTICS";
	/**
	 * "GOOGLE_ANALYTICS_4" is a separate key from "GOOGLE_ANALYTICS" above, so the two are
	 * distinct identifiers, not aliases of one another.
	 */
	public static String googleAnalytics4ProviderKey ="GOOGLE_ANALYTICS_4";
	public static String mongoDBProviderKey = "MONGODB";
	public static String linkedInOrganicProviderKey = "LINKEDIN_ORGANIC";
	/**
	 * The organic variants are separate identifiers from "LINKEDIN" and "FACEBOOK".
	 */
	public static String facebookOrganicProviderKey = "FACEBOOK_ORGANIC";
	public static String databricksProviderKey = "DATABRICKS";
	public static String elasticsearchProviderKey = "ELASTICSEARCH";
	public static String netSuiteProviderKey = "NETSUITE";

	/**
	 * The setting name, followed by one of its accepted values, for SharePoint authentication.
	 */
	public static String sharepointAuthenticationMethodKey = "AuthenticationMethod";
	/**
	 * "Office365" is the only value of the AuthenticationMethod setting defined in this class.
	 */
	public static String sharepointAuthenticationMethodO365 = "Office365";
	
	/**
	 * Setting name first, then the two values it can take.
	 */
	public static String serverAggregationMode = "ServerAggregation";
	/**
	 * Both values share the setting name "ServerAggregation" as a prefix, so telling them apart
	 * takes full string equality.
	 */
	public static String serverAggregationModeDefaultValue = "ServerAggregationDefault";
	public static String serverAggregationModeReadOnly = "ServerAggregationReadOnly";

	/**
	 * Setting name under which a data source's default refresh rate is stored.
	 */
	public static String defaultDataSourceRefreshRate = "DefaultRefreshRate";

}
