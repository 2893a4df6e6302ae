/*
 * Supplies the default formatting spec and the default date format string for a given dashboard
 * data type.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;

public interface IFormattingDefaultSettings {

	FormattingSpec getDefaultFormattingSpec(DashboardDataType dataType);

	String getDefaultDateFormat(DashboardDataType dataType);
}
