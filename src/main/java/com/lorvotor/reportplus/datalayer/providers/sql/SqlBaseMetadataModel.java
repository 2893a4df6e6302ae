/*
 * Defines the string ids used to label metadata tree nodes: group ids for folders of databases,
 * tables, views, procedures, functions and synonyms, and item types for single entries.
 */
package com.lorvotor.reportplus.datalayer.providers.sql;

public class SqlBaseMetadataModel
{
	 public static String databasesGroupId = "GROUP-DATABASES";
	 public static String tablesGroupId = "GROUP-TABLES";
	 public static String viewsGroupId = "GROUP-VIEWS";
	 public static String proceduresGroupId = "GROUP-PROCS";
	 public static String functionsGroupId = "GROUP-FUNCS";
	 public static String synonymGroupId = "GROUP-SYNONYM";
	 
	 /**
	  * The server instance has an item type but no matching group id.
	  */
	 public static String serverInstanceItemType = "TYPE-SERVERINSTANCE";
	 public static String databaseItemType = "TYPE-DATABASE";
	 public static String tableItemType = "TYPE-TABLE";
	 public static String viewItemType = "TYPE-VIEW";
	 public static String procedureItemType = "TYPE-PROC";
	 public static String synonymItemType = "TYPE-SYNONYM";
	 public static String functionItemType = "TYPE-FUNC";
}
