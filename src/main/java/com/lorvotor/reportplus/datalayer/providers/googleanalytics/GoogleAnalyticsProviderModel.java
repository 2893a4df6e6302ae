/*
 * Defines string tags for item types and group ids that cover accounts, profiles, views, segments
 * and columns, each in singular and plural form. The fields are static but not final, so a
 * reassignment is seen by every reader.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics;

public class GoogleAnalyticsProviderModel
{
	/**
	 * Item-type tags start with "TYPE-" and group ids start with "GROUP-". The two sets never
	 * share a value, even for the same entity: for example, "TYPE-VIEW" versus "GROUP-VIEW".
	 */
	public static String googleAnalyticsProfilesItemType = "TYPE-PROFILES";
	public static String googleAnalyticsAccountItemType = "TYPE-ACCOUNT";
	public static String googleAnalyticsAccountsItemType = "TYPE-ACCOUNTS";
	public static String googleAnalyticsProfileItemType = "TYPE-PROFILE";
	public static String googleAnalyticsViewItemType = "TYPE-VIEW";
	public static String googleAnalyticsViewsItemType = "TYPE-VIEWS";
	public static String googleAnalyticsSegmentItemType = "TYPE-SEGMENT";
	public static String googleAnalyticsSegmentsItemType = "TYPE-SEGMENTS";
	public static String googleAnalyticsColumnItemType = "TYPE-COLUMN";
	public static String googleAnalyticsColumnsItemType = "TYPE-COLUMNS";
	
	public static String googleAnalyticsAccountGroupId = "GROUP-ACCOUNT";
	public static String googleAnalyticsAccountsGroupId = "GROUP-ACCOUNTS";
	public static String googleAnalyticsProfileGroupId = "GROUP-PROFILE";
	public static String googleAnalyticsProfilesGroupId = "GROUP-PROFILES";
	public static String googleAnalyticsViewGroupId = "GROUP-VIEW";
	public static String googleAnalyticsViewsGroupId = "GROUP-VIEWS";
	public static String googleAnalyticsSegmentGroupId = "GROUP-SEGMENT";
	public static String googleAnalyticsSegmentsGroupId = "GROUP-SEGMENTS";
	public static String googleAnalyticsColumnGroupId = "GROUP-COLUMN";
	public static String googleAnalyticsColumnsGroupId = "GROUP-COLUMNS";
	
	
	
}
