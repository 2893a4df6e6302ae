package com.lorvotor.reportplus.datalayer.api;

//
// Limits on the number of chart series processed on the client side.
//
public class VisualizationConstants {
	/**
	 * Stacked charts get a higher cap than standard ones: 100 series versus 30.
	 */
	public static final int MAX_SERIES_FOR_STACKED_CHARTS = 100;
	public static final int MAX_SERIES_FOR_STANDARD_CHARTS = 30;
}
