/*
 * Public static string keys naming scatter map column features, one each for location, longitude,
 * label, value, color, radius and category color.
 */
package com.lorvotor.reportplus.datalayer;

public class DataLayerResultFeatures {
	public static String columnFeatureScatterMapLocation = "ScatterMapLocationColumn";
	public static String columnFeatureScatterMapLongitude = "ScatterMapLongitudeColumn";
	public static String columnFeatureScatterMapLabel = "ScatterMapLabelColumn";
	public static String columnFeatureScatterMapValue = "ScatterMapValueColumn";
	public static String columnFeatureScatterMapColor = "ScatterMapColorColumn";
	public static String columnFeatureScatterMapRadius = "ScatterMapRadiusColumn";
	public static String columnFeatureScatterMapCategoryColor = "ScatterMapCategoryColorColumn";
}
