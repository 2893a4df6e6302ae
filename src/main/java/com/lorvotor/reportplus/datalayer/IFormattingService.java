package com.lorvotor.reportplus.datalayer;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;

import java.util.Calendar;

/**
 * IFormattingService is used for formatting data.
 */
public interface IFormattingService {
  /**
   * Gets default formatting specification (number/date time) for the specified field type.
   *
   * @param dataType - field type for which the default formatting specification is requested
   */
  FormattingSpec getDefaultFormattingSpec(DashboardDataType dataType);

  /**
   * Default date format used when values of dataType are grouped by agg, for example by Quarter or
   * MonthFiscal. It returns a DateFormattingSpec, the same type formatAggregatedDate takes as its
   * formatting argument, so the two can be used together. Use it when a widget gives no explicit
   * date format for an aggregated field.
   */
  DateFormattingSpec getDefaultDateAggregationFormattingSpec(DashboardDataType dataType, DashboardDateAggregationType agg);

  /**
   * Properly formats the specified number.
   *
   * @param num                   - number to format
   * @param formattingSpec        - specification of how to format the number
   * @param useDefaultFormat      - whether to use default format, if not specified in formattingSpec
   */
  String formatNumber(double num, NumberFormattingSpec formattingSpec, boolean useDefaultFormat);

  /**
   * Properly formats the specified date/time value
   *
   * @param value                - date/time to format
   * @param type                 - data type of specified date/time - Date, Time, DateTime
   * @param formattingSpec       - specification of how to format the date/time value
   * @param useDefaultFormat     - whether to use default format, if not specified in formattingSpec
   */
  String formatDate(Calendar value, DashboardDataType type, DateFormattingSpec formattingSpec, boolean useDefaultFormat);

  /**
   * @param date - date time to format
   * @param dataType      - one of DateTime, Date, Time
   * @param aggregationType    - one of Year, Quarter, Month, Day, Hour, Minute, Second, Millisecond, YearFiscal, QuarterFiscal, MonthFiscal, YearSemesterFiscal, SemesterFiscal, SemesterQuarterFiscal, DayOfYear, DefaultFiscal(default)
   * @param formatting    - date formatting settings.
   * @return Properly formatted date time
   */
  String formatAggregatedDate(Calendar date, DashboardDataType dataType, DashboardDateAggregationType aggregationType, DateFormattingSpec formatting);

  /**
   * Returns string for fiscal year.
   */
  String formatFiscalYear(int fiscalYear);

  /**
   * Specify Quarter between 1 and 4.
   *
   * @return - for quarterNumber 3 and year 2016, returns 'FQ 3 2016'. If quarterNumber is out of bounds, returns empty string.
   */
  String formatFiscalQuarter(int fiscalYear, int quarterNumber);

  /**
   * Specify Semester between 1 and 2.
   *
   * @return - for semesterNumber 2 and year 2016, returns 'FSv2 2016'. If semesterNumber is out of bounds, returns empty string.
   */
  String formatFiscalSemester(int fiscalYear, int semesterNumber);
}
