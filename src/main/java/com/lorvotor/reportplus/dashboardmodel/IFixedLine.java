/*
 * Contract for a serializable, cloneable chart line model object exposing color, number
 * formatting, identifier, line style, thickness and title, plus a read-only line type.
 */
package com.lorvotor.reportplus.dashboardmodel;

public interface IFixedLine extends IDashboardModelObject
{
	Number setColor(Number value);
	Number getColor();
	NumberFormattingSpec setFormatting(NumberFormattingSpec value);
	NumberFormattingSpec getFormatting();
	String setIdentifier(String value);
	String getIdentifier();
	DashboardChartLineStyle setLineStyle(DashboardChartLineStyle value);
	DashboardChartLineStyle getLineStyle();
	double setThickness(double value);
	double getThickness();
	String setTitle(String value);
	String getTitle();

	DashboardChartLineType getLineType();
}
