package com.lorvotor.reportplus.datalayer;

/*
 * The SettingsConstants class defines a number of constants such as
 * those used to identify settings and features. The constants represents
 * strings like "localdb", "dbcaching", "ConnectionString"
 */
public class SettingsConstants {
	// features
	public static String featureLocalDb = "localdb";
	public static String featureDbCaching = "dbcaching";
	public static String featureDbFileSystem = "dbfilesystem";
	public static String featureDbOnPrem = "dbonprem";

	// settings
	public static String settingConnection = "ConnectionString";
	public static String settingCachingProvider = "Provider";

	// providers
	public static String sqliteProvider = "sqlite";
	public static String mssqlProvider = "mssql";

	// OData
	public static String oData_Url = "Url";
	public static String oData_EntityType = "EntityType";
	public static String oData_FunctionQName = "FunctionQName";

	/**
	 * Series limits: 100 for stacked charts, 30 for standard charts. These fields are static but
	 * not final, so an assignment anywhere changes them process-wide.
	 */
	public static int MAX_SERIES_FOR_STACKED_CHARTS = 100;
	public static int MAX_SERIES_FOR_STANDARD_CHARTS = 30;

}
