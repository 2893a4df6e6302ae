/*
 * Shared string keys for SSAS item types, the catalog group id and the effective-user property.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

public class SsasProviderModel {

    public static String catalogItemType = "TYPE-CATALOG";
    public static String cubeItemType = "TYPE-CUBE";

    public static String catalogGroupId = "GROUP-CATALOG";

    /**
     * Read by getPropertiesXml as the data source property key for EffectiveUserName.
     */
    public static String effectiveUserName = "EffectiveUserName";
}
