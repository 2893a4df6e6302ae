/*
 * Shared string identifiers for a table item type and the tables group.
 */
package com.lorvotor.reportplus.datalayer.providers.json;

public class JSONProviderModel
{
    public static String tableItemType = "TYPE-TABLE";
    public static String tablesGroupId = "GROUP-TABLES";
}
