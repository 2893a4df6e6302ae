/*
 * Converts the text names found in serialized dashboard definitions into the model's enum
 * constants, with one static reader per enum type. Each reader compares its argument with a fixed
 * list of names by exact, case-sensitive equality and returns the constant for the first name that
 * matches. Most readers are lenient: a null, unknown or differently cased name gets a fixed
 * fallback constant. A smaller group calls equals or compareTo on the argument itself and throws
 * NullPointerException on null, and three of those also throw RuntimeException for any unlisted
 * name. The class has no fields, so the readers share no state and can be called in any order.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPMKFormattingType;

/**
 * No reader returns null: each ends either in a constant or in an exception. A name added to an
 * enum without a matching branch here is read as that method's fallback, or rejected by the strict
 * readers.
 */
public class DashboardEnumDeserialization {
    /**
     * Matches "Column", "Literal" and "GlobalFilter" exactly. Anything else, such as "column" in
     * lower case or "Literal " with a trailing space, falls through to COLUMN, so a misspelled
     * source type is read as a column source instead of being reported.
     */
    public static DashboardActionParameterSourceType readActionParameterSourceType(String s) {
        // The equals calls below are made on the literals, so null would also fail every test and
        // reach the same COLUMN fallback; this early return just makes that outcome explicit.
        if (s == null) return DashboardActionParameterSourceType.COLUMN;
        if ("Column".equals(s))
            return DashboardActionParameterSourceType.COLUMN;
        else if ("Literal".equals(s))
            return DashboardActionParameterSourceType.LITERAL;
        else if ("GlobalFilter".equals(s))
            return DashboardActionParameterSourceType.GLOBAL_FILTER;

        return DashboardActionParameterSourceType.COLUMN;
    }

    /**
     * Recognises only "OpenDashboard" and "OpenUrl". Null and every other name yield
     * OPEN_DASHBOARD, so an unrecognised target type becomes a dashboard-opening action rather
     * than an error.
     */
    public static DashboardActionTargetType readActionTargetType(String s) {
        if (s == null) return DashboardActionTargetType.OPEN_DASHBOARD;
        if ("OpenDashboard".equals(s))
            return DashboardActionTargetType.OPEN_DASHBOARD;
        else if ("OpenUrl".equals(s))
            return DashboardActionTargetType.OPEN_URL;

        return DashboardActionTargetType.OPEN_DASHBOARD;
    }

    /**
     * Has no null guard of its own. "Self".equals(null) is false, so null behaves like any name
     * other than exactly "Self" (for example "self" or "Blank") and returns BLANK.
     */
    public static DashboardUrlTargetType readUrlTargetType(String s) {
        if ("Self".equals(s))
            return DashboardUrlTargetType.SELF;

        return DashboardUrlTargetType.BLANK;
    }

    /**
     * Only "SelectRow" and "Maximize" are matched; null or any other text gives SELECT_ROW, the
     * same constant as the first listed name.
     */
    public static DashboardActionTriggerType readActionTriggerType(String s) {
        if (s == null) return DashboardActionTriggerType.SELECT_ROW;
        if ("SelectRow".equals(s))
            return DashboardActionTriggerType.SELECT_ROW;
        else if ("Maximize".equals(s))
            return DashboardActionTriggerType.MAXIMIZE;

        return DashboardActionTriggerType.SELECT_ROW;
    }

    /**
     * Ten names each map to their own constant. The comparison is exact, so "Avg" gives AVG while
     * "Average", "avg" or " Avg" all fall through every branch and return AUTO.
     */
    public static DashboardAggregationType readAggregationType(String s) {
        if (s == null) return DashboardAggregationType.AUTO;
        if ("Auto".equals(s))
            return DashboardAggregationType.AUTO;
        else if ("CountRows".equals(s))
            return DashboardAggregationType.COUNT_ROWS;
        else if ("CountNonEmpty".equals(s))
            return DashboardAggregationType.COUNT_NON_EMPTY;
        else if ("CountDistinct".equals(s))
            return DashboardAggregationType.COUNT_DISTINCT;
        else if ("Min".equals(s))
            return DashboardAggregationType.MIN;
        else if ("Max".equals(s))
            return DashboardAggregationType.MAX;
        else if ("Sum".equals(s))
            return DashboardAggregationType.SUM;
        else if ("Avg".equals(s))
            return DashboardAggregationType.AVG;
        else if ("StDev".equals(s))
            return DashboardAggregationType.ST_DEV;
        else if ("Variance".equals(s))
            return DashboardAggregationType.VARIANCE;

        return DashboardAggregationType.AUTO;
    }

    /**
     * Null returns BLUE, not NONE, so an absent colour and an explicit "None" produce different
     * constants. Seven names are matched; an unknown one such as "Orange" also gives BLUE.
     */
    public static DashboardBandColorType readBandColorType(String s) {
        if (s == null) return DashboardBandColorType.BLUE;
        if ("Blue".equals(s))
            return DashboardBandColorType.BLUE;
        else if ("Green".equals(s))
            return DashboardBandColorType.GREEN;
        else if ("Red".equals(s))
            return DashboardBandColorType.RED;
        else if ("Yellow".equals(s))
            return DashboardBandColorType.YELLOW;
        else if ("Gray".equals(s))
            return DashboardBandColorType.GRAY;
        else if ("White".equals(s))
            return DashboardBandColorType.WHITE;
        else if ("None".equals(s))
            return DashboardBandColorType.NONE;

        return DashboardBandColorType.BLUE;
    }

    /**
     * "Percentage" and "NumberValue" are the accepted names; null or anything else yields
     * PERCENTAGE.
     */
    public static DashboardBandType readBandType(String s) {
        if (s == null) return DashboardBandType.PERCENTAGE;
        if ("Percentage".equals(s))
            return DashboardBandType.PERCENTAGE;
        else if ("NumberValue".equals(s))
            return DashboardBandType.NUMBER_VALUE;

        return DashboardBandType.PERCENTAGE;
    }

    /**
     * Three names are accepted; null or an unlisted name such as "Lowest" (without the "Value"
     * suffix) yields NUMBER_VALUE.
     */
    public static DashboardBoundValueType readBoundValueType(String s) {
        if (s == null) return DashboardBoundValueType.NUMBER_VALUE;
        if ("NumberValue".equals(s))
            return DashboardBoundValueType.NUMBER_VALUE;
        else if ("LowestValue".equals(s))
            return DashboardBoundValueType.LOWEST_VALUE;
        else if ("HighestValue".equals(s))
            return DashboardBoundValueType.HIGHEST_VALUE;

        return DashboardBoundValueType.NUMBER_VALUE;
    }

    /**
     * Twenty-six names are tested in order, each against its own constant; since the names are
     * distinct, the order affects only how many comparisons run, with "TimeSeries" reached last.
     * Case matters: "OHLC" gives OHLC, but "Ohlc" or "line" falls through to COLUMN.
     */
    public static DashboardChartType readChartType(String s) {
        if (s == null) return DashboardChartType.COLUMN;
        if ("Column".equals(s))
            return DashboardChartType.COLUMN;
        else if ("Line".equals(s))
            return DashboardChartType.LINE;
        else if ("Bar".equals(s))
            return DashboardChartType.BAR;
        else if ("Area".equals(s))
            return DashboardChartType.AREA;
        else if ("Spline".equals(s))
            return DashboardChartType.SPLINE;
        else if ("SplineArea".equals(s))
            return DashboardChartType.SPLINE_AREA;
        else if ("StepArea".equals(s))
            return DashboardChartType.STEP_AREA;
        else if ("StepLine".equals(s))
            return DashboardChartType.STEP_LINE;
        else if ("Composite".equals(s))
            return DashboardChartType.COMPOSITE;
        else if ("Bubble".equals(s))
            return DashboardChartType.BUBBLE;
        else if ("Candlestick".equals(s))
            return DashboardChartType.CANDLESTICK;
        else if ("OHLC".equals(s))
            return DashboardChartType.OHLC;
        else if ("Pie".equals(s))
            return DashboardChartType.PIE;
        else if ("RadialLines".equals(s))
            return DashboardChartType.RADIAL_LINES;
        else if ("RadialColumns".equals(s))
            return DashboardChartType.RADIAL_COLUMNS;
        else if ("RadialPie".equals(s))
            return DashboardChartType.RADIAL_PIE;
        else if ("Scatter".equals(s))
            return DashboardChartType.SCATTER;
        else if ("PolarArea".equals(s))
            return DashboardChartType.POLAR_AREA;
        else if ("PolarLines".equals(s))
            return DashboardChartType.POLAR_LINES;
        else if ("PolarScatter".equals(s))
            return DashboardChartType.POLAR_SCATTER;
        else if ("StackedColumn".equals(s))
            return DashboardChartType.STACKED_COLUMN;
        else if ("StackedArea".equals(s))
            return DashboardChartType.STACKED_AREA;
        else if ("StackedBar".equals(s))
            return DashboardChartType.STACKED_BAR;
        else if ("Doughnut".equals(s))
            return DashboardChartType.DOUGHNUT;
        else if ("Funnel".equals(s))
            return DashboardChartType.FUNNEL;
        else if ("TimeSeries".equals(s))
            return DashboardChartType.TIME_SERIES;

        return DashboardChartType.COLUMN;
    }

    /**
     * "Highest" and "Lowest" are the only names; null or anything else gives HIGHEST.
     */
    public static DashboardChoroplethMapColorType readChoroplethMapColorType(String enumName) {
        // From here on, many readers test with "literal".compareTo(name) == 0. For a non-null name
        // that is true exactly when equals would be, but compareTo throws NullPointerException on
        // a null argument, so this guard must stay ahead of the first comparison.
        if (enumName == null) return DashboardChoroplethMapColorType.HIGHEST;

        if ("Highest".compareTo(enumName) == 0) {
            return DashboardChoroplethMapColorType.HIGHEST;
        } else if ("Lowest".compareTo(enumName) == 0) {
            return DashboardChoroplethMapColorType.LOWEST;
        }

        return DashboardChoroplethMapColorType.HIGHEST;
    }

    /**
     * Matches "AspectFit", "AspectFill" and "FullSize"; null or other text gives ASPECT_FIT.
     */
    public static DashboardContentModeType readContentModeType(String enumName) {
        if (enumName == null) return DashboardContentModeType.ASPECT_FIT;

        if ("AspectFit".compareTo(enumName) == 0) {
            return DashboardContentModeType.ASPECT_FIT;
        } else if ("AspectFill".compareTo(enumName) == 0) {
            return DashboardContentModeType.ASPECT_FILL;
        } else if ("FullSize".compareTo(enumName) == 0) {
            return DashboardContentModeType.FULL_SIZE;
        }

        return DashboardContentModeType.ASPECT_FIT;
    }

    /**
     * The name "String" maps to the constant STRING1, which is also the result for null and for
     * unknown names such as "Boolean". "Date", "DateTime" and "Time" are distinct names with
     * distinct constants, so "Datetime" with a lower-case t falls back to STRING1.
     */
    public static DashboardDataType readDataType(String enumName) {
        if (enumName == null) return DashboardDataType.STRING1;

        if ("String".compareTo(enumName) == 0) {
            return DashboardDataType.STRING1;
        } else if ("Number".compareTo(enumName) == 0) {
            return DashboardDataType.NUMBER;
        } else if ("Date".compareTo(enumName) == 0) {
            return DashboardDataType.DATE;
        } else if ("DateTime".compareTo(enumName) == 0) {
            return DashboardDataType.DATE_TIME;
        } else if ("Time".compareTo(enumName) == 0) {
            return DashboardDataType.TIME;
        }

        return DashboardDataType.STRING1;
    }

    /**
     * Accepts the six period names that readPeriodType also accepts, plus "Hour" and "Minute".
     * Unlike readPeriodType, an unknown name such as "Decade" or a null returns YEAR instead of
     * throwing.
     */
    public static DashboardDateAggregationType readDateAggregationType(String enumName) {
        if (enumName == null) return DashboardDateAggregationType.YEAR;

        if ("Year".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.YEAR;
        } else if ("Semester".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.SEMESTER;
        } else if ("Quarter".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.QUARTER;
        } else if ("Month".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.MONTH;
        } else if ("Week".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.WEEK;
        } else if ("Day".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.DAY;
        } else if ("Hour".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.HOUR;
        } else if ("Minute".compareTo(enumName) == 0) {
            return DashboardDateAggregationType.MINUTE;
        }

        return DashboardDateAggregationType.YEAR;
    }

    /**
     * Twenty-two rule names are matched, from "None" through "CustomRule". Null, or a name this
     * list lacks, returns NONE, so a rule name with different casing, e.g. "lastWeek", is read as
     * no date rule at all.
     */
    public static DashboardDateRuleType readDateRuleType(String enumName) {
        if (enumName == null) return DashboardDateRuleType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardDateRuleType.NONE;
        } else if ("CustomRange".compareTo(enumName) == 0) {
            return DashboardDateRuleType.CUSTOM_RANGE;
        } else if ("LastWeek".compareTo(enumName) == 0) {
            return DashboardDateRuleType.LAST_WEEK;
        } else if ("LastMonth".compareTo(enumName) == 0) {
            return DashboardDateRuleType.LAST_MONTH;
        } else if ("LastYear".compareTo(enumName) == 0) {
            return DashboardDateRuleType.LAST_YEAR;
        } else if ("YearToDate".compareTo(enumName) == 0) {
            return DashboardDateRuleType.YEAR_TO_DATE;
        } else if ("QuarterToDate".compareTo(enumName) == 0) {
            return DashboardDateRuleType.QUARTER_TO_DATE;
        } else if ("MonthToDate".compareTo(enumName) == 0) {
            return DashboardDateRuleType.MONTH_TO_DATE;
        } else if ("AllTime".compareTo(enumName) == 0) {
            return DashboardDateRuleType.ALL_TIME;
        } else if ("Yesterday".compareTo(enumName) == 0) {
            return DashboardDateRuleType.YESTERDAY;
        } else if ("Today".compareTo(enumName) == 0) {
            return DashboardDateRuleType.TODAY;
        } else if ("ThisMonth".compareTo(enumName) == 0) {
            return DashboardDateRuleType.THIS_MONTH;
        } else if ("ThisQuarter".compareTo(enumName) == 0) {
            return DashboardDateRuleType.THIS_QUARTER;
        } else if ("ThisYear".compareTo(enumName) == 0) {
            return DashboardDateRuleType.THIS_YEAR;
        } else if ("PreviousMonth".compareTo(enumName) == 0) {
            return DashboardDateRuleType.PREVIOUS_MONTH;
        } else if ("PreviousQuarter".compareTo(enumName) == 0) {
            return DashboardDateRuleType.PREVIOUS_QUARTER;
        } else if ("PreviousYear".compareTo(enumName) == 0) {
            return DashboardDateRuleType.PREVIOUS_YEAR;
        } else if ("NextMonth".compareTo(enumName) == 0) {
            return DashboardDateRuleType.NEXT_MONTH;
        } else if ("NextQuarter".compareTo(enumName) == 0) {
            return DashboardDateRuleType.NEXT_QUARTER;
        } else if ("NextYear".compareTo(enumName) == 0) {
            return DashboardDateRuleType.NEXT_YEAR;
        } else if ("TrailingTwelveMonths".compareTo(enumName) == 0) {
            return DashboardDateRuleType.TRAILING_TWELVE_MONTHS;
        } else if ("CustomRule".compareTo(enumName) == 0) {
            return DashboardDateRuleType.CUSTOM_RULE;
        }

        return DashboardDateRuleType.NONE;
    }

    /**
     * Four filter kinds are recognised; null or unknown text returns ALL_VALUES, which leaves such
     * a filter selecting all values.
     */
    public static DashboardFilterEnumType readFilterEnumType(String enumName) {
        if (enumName == null) return DashboardFilterEnumType.ALL_VALUES;

        if ("AllValues".compareTo(enumName) == 0) {
            return DashboardFilterEnumType.ALL_VALUES;
        } else if ("FilterEmptyValues".compareTo(enumName) == 0) {
            return DashboardFilterEnumType.FILTER_EMPTY_VALUES;
        } else if ("SelectedValues".compareTo(enumName) == 0) {
            return DashboardFilterEnumType.SELECTED_VALUES;
        } else if ("FilterByRule".compareTo(enumName) == 0) {
            return DashboardFilterEnumType.FILTER_BY_RULE;
        }

        return DashboardFilterEnumType.ALL_VALUES;
    }

    /**
     * "Small", "Medium" and "Large" are accepted; null or anything else, e.g. "ExtraLarge", gives
     * SMALL.
     */
    public static DashboardFontSizeType readFontSizeType(String enumName) {
        if (enumName == null) return DashboardFontSizeType.SMALL;

        if ("Small".compareTo(enumName) == 0) {
            return DashboardFontSizeType.SMALL;
        } else if ("Medium".compareTo(enumName) == 0) {
            return DashboardFontSizeType.MEDIUM;
        } else if ("Large".compareTo(enumName) == 0) {
            return DashboardFontSizeType.LARGE;
        }

        return DashboardFontSizeType.SMALL;
    }

    /**
     * Four gauge views are matched; null or an unlisted view gives CIRCULAR.
     */
    public static DashboardGaugeViewType readGaugeViewType(String enumName) {
        if (enumName == null) return DashboardGaugeViewType.CIRCULAR;

        if ("Circular".compareTo(enumName) == 0) {
            return DashboardGaugeViewType.CIRCULAR;
        } else if ("Linear".compareTo(enumName) == 0) {
            return DashboardGaugeViewType.LINEAR;
        } else if ("SingleValue".compareTo(enumName) == 0) {
            return DashboardGaugeViewType.SINGLE_VALUE;
        } else if ("BulletGraph".compareTo(enumName) == 0) {
            return DashboardGaugeViewType.BULLET_GRAPH;
        }

        return DashboardGaugeViewType.CIRCULAR;
    }

    /**
     * Three operators are recognised; null or an unknown one such as "NotEquals" falls back to
     * EQUALS.
     */
    public static DashboardGlobalFilterBindingOperatorType readGlobalFilterBindingOperatorType(String enumName) {
        if (enumName == null) return DashboardGlobalFilterBindingOperatorType.EQUALS;

        if ("Equals".compareTo(enumName) == 0) {
            return DashboardGlobalFilterBindingOperatorType.EQUALS;
        } else if ("Contains".compareTo(enumName) == 0) {
            return DashboardGlobalFilterBindingOperatorType.CONTAINS;
        } else if ("Between".compareTo(enumName) == 0) {
            return DashboardGlobalFilterBindingOperatorType.BETWEEN;
        }
        return DashboardGlobalFilterBindingOperatorType.EQUALS;
    }

    /**
     * Accepts only "String", "Number" and "DateTime". "Date" is not listed, so it returns STRING1
     * here, whereas readDataType maps the same text to DATE.
     */
    public static DashboardGlobalVariableValueType readGlobalVariableValueType(String enumName) {
        if (enumName == null) return DashboardGlobalVariableValueType.STRING1;

        if ("String".compareTo(enumName) == 0) {
            return DashboardGlobalVariableValueType.STRING1;
        } else if ("Number".compareTo(enumName) == 0) {
            return DashboardGlobalVariableValueType.NUMBER;
        } else if ("DateTime".compareTo(enumName) == 0) {
            return DashboardGlobalVariableValueType.DATE_TIME;
        }

        return DashboardGlobalVariableValueType.STRING1;
    }

    /**
     * Two location names are accepted; null or anything else, including "Geocoding", which
     * readMapLocationType does accept, returns LATITUDE_LONGITUDE_SINGLE_FIELD.
     */
    public static DashboardHeatMapLocationType readHeatMapLocationType(String enumName) {
        if (enumName == null) return DashboardHeatMapLocationType.LATITUDE_LONGITUDE_SINGLE_FIELD;

        if ("LatitudeLongitudeSingleField".compareTo(enumName) == 0) {
            return DashboardHeatMapLocationType.LATITUDE_LONGITUDE_SINGLE_FIELD;
        } else if ("LatitudeLongitudeFields".compareTo(enumName) == 0) {
            return DashboardHeatMapLocationType.LATITUDE_LONGITUDE_FIELDS;
        }

        return DashboardHeatMapLocationType.LATITUDE_LONGITUDE_SINGLE_FIELD;
    }

    /**
     * Uses the same three names and the same PERCENTAGE fallback as readLabelDisplayMode, but
     * returns a different enum type. Null or unknown text yields PERCENTAGE.
     */
    public static DashboardIndicatorDifferenceMode readIndicatorDifferenceMode(String s) {
        if (s == null) return DashboardIndicatorDifferenceMode.PERCENTAGE;
        if ("Percentage".equals(s))
            return DashboardIndicatorDifferenceMode.PERCENTAGE;
        else if ("Value".equals(s))
            return DashboardIndicatorDifferenceMode.VALUE;
        else if ("ValueAndPercentage".equals(s))
            return DashboardIndicatorDifferenceMode.VALUE_AND_PERCENTAGE;

        return DashboardIndicatorDifferenceMode.PERCENTAGE;
    }

    /**
     * Accepts eleven of the names that readDateRuleType accepts. A name outside this list, e.g.
     * "LastWeek" or "Today", returns ALL_TIME here, while readDateRuleType would give LAST_WEEK or
     * TODAY for it.
     */
    public static DashboardIndicatorTargetDateFilterType readIndicatorTargetDateFilterType(String s) {
        if (s == null) return DashboardIndicatorTargetDateFilterType.ALL_TIME;
        if ("AllTime".equals(s))
            return DashboardIndicatorTargetDateFilterType.ALL_TIME;
        else if ("CustomRange".equals(s))
            return DashboardIndicatorTargetDateFilterType.CUSTOM_RANGE;
        else if ("YearToDate".equals(s))
            return DashboardIndicatorTargetDateFilterType.YEAR_TO_DATE;
        else if ("QuarterToDate".equals(s))
            return DashboardIndicatorTargetDateFilterType.QUARTER_TO_DATE;
        else if ("MonthToDate".equals(s))
            return DashboardIndicatorTargetDateFilterType.MONTH_TO_DATE;
        else if ("PreviousYear".equals(s))
            return DashboardIndicatorTargetDateFilterType.PREVIOUS_YEAR;
        else if ("PreviousQuarter".equals(s))
            return DashboardIndicatorTargetDateFilterType.PREVIOUS_QUARTER;
        else if ("PreviousMonth".equals(s))
            return DashboardIndicatorTargetDateFilterType.PREVIOUS_MONTH;
        else if ("ThisYear".equals(s))
            return DashboardIndicatorTargetDateFilterType.THIS_YEAR;
        else if ("ThisQuarter".equals(s))
            return DashboardIndicatorTargetDateFilterType.THIS_QUARTER;
        else if ("ThisMonth".equals(s))
            return DashboardIndicatorTargetDateFilterType.THIS_MONTH;

        return DashboardIndicatorTargetDateFilterType.ALL_TIME;
    }

    /**
     * Eleven visualization names are matched exactly; null or anything else returns
     * YEAR_TO_DATE_PREVIOUS_YEAR, the first listed name.
     */
    public static DashboardIndicatorVisualizationType readIndicatorVisualizationType(String s) {
        if (s == null) return DashboardIndicatorVisualizationType.YEAR_TO_DATE_PREVIOUS_YEAR;
        if ("YearToDatePreviousYear".equals(s))
            return DashboardIndicatorVisualizationType.YEAR_TO_DATE_PREVIOUS_YEAR;
        else if ("QuarterToDatePreviousQuarter".equals(s))
            return DashboardIndicatorVisualizationType.QUARTER_TO_DATE_PREVIOUS_QUARTER;
        else if ("QuarterToDatePreviousYear".equals(s))
            return DashboardIndicatorVisualizationType.QUARTER_TO_DATE_PREVIOUS_YEAR;
        else if ("MonthToDatePreviousMonth".equals(s))
            return DashboardIndicatorVisualizationType.MONTH_TO_DATE_PREVIOUS_MONTH;
        else if ("MonthToDatePreviousYear".equals(s))
            return DashboardIndicatorVisualizationType.MONTH_TO_DATE_PREVIOUS_YEAR;
        else if ("LastYears".equals(s))
            return DashboardIndicatorVisualizationType.LAST_YEARS;
        else if ("LastQuarters".equals(s))
            return DashboardIndicatorVisualizationType.LAST_QUARTERS;
        else if ("LastMonths".equals(s))
            return DashboardIndicatorVisualizationType.LAST_MONTHS;
        else if ("LastDays".equals(s))
            return DashboardIndicatorVisualizationType.LAST_DAYS;
        else if ("LastHours".equals(s))
            return DashboardIndicatorVisualizationType.LAST_HOURS;
        else if ("LastMinutes".equals(s))
            return DashboardIndicatorVisualizationType.LAST_MINUTES;

        return DashboardIndicatorVisualizationType.YEAR_TO_DATE_PREVIOUS_YEAR;
    }

    /**
     * Same three names as readIndicatorDifferenceMode; "ValueAndPercentage" must match in full,
     * while "Value" alone gives VALUE and any other text gives PERCENTAGE.
     */
    public static DashboardLabelDisplayMode readLabelDisplayMode(String s) {
        if (s == null) return DashboardLabelDisplayMode.PERCENTAGE;
        if ("Percentage".equals(s))
            return DashboardLabelDisplayMode.PERCENTAGE;
        else if ("Value".equals(s))
            return DashboardLabelDisplayMode.VALUE;
        else if ("ValueAndPercentage".equals(s))
            return DashboardLabelDisplayMode.VALUE_AND_PERCENTAGE;

        return DashboardLabelDisplayMode.PERCENTAGE;
    }

    /**
     * Recognises "Geocoding" and the two latitude/longitude names; null or unknown text gives
     * GEOCODING.
     */
    public static DashboardMapLocationType readMapLocationType(String enumName) {
        if (enumName == null) return DashboardMapLocationType.GEOCODING;

        if ("Geocoding".compareTo(enumName) == 0) {
            return DashboardMapLocationType.GEOCODING;
        } else if ("LatitudeLongitudeSingleField".compareTo(enumName) == 0) {
            return DashboardMapLocationType.LATITUDE_LONGITUDE_SINGLE_FIELD;
        } else if ("LatitudeLongitudeFields".compareTo(enumName) == 0) {
            return DashboardMapLocationType.LATITUDE_LONGITUDE_FIELDS;

        }

        return DashboardMapLocationType.GEOCODING;
    }

    /**
     * "Standard", "Satellite" and "Hybrid" are accepted; null or other text gives STANDARD.
     */
    public static DashboardMapVisualizationType readMapVisualizationType(String enumName) {
        if (enumName == null) return DashboardMapVisualizationType.STANDARD;

        if ("Standard".compareTo(enumName) == 0) {
            return DashboardMapVisualizationType.STANDARD;
        } else if ("Satellite".compareTo(enumName) == 0) {
            return DashboardMapVisualizationType.SATELLITE;
        } else if ("Hybrid".compareTo(enumName) == 0) {
            return DashboardMapVisualizationType.HYBRID;
        }

        return DashboardMapVisualizationType.STANDARD;
    }

    /**
     * Null or unknown text maps to EMPTY, the same constant as the explicit name "Empty".
     */
    public static DashboardNegativeFormatType readNegativeFormatType(String enumName) {
        if (enumName == null) return DashboardNegativeFormatType.EMPTY;

        if ("Empty".compareTo(enumName) == 0) {
            return DashboardNegativeFormatType.EMPTY;
        } else if ("MinusSign".compareTo(enumName) == 0) {
            return DashboardNegativeFormatType.MINUS_SIGN;
        } else if ("Parenthesis".compareTo(enumName) == 0) {
            return DashboardNegativeFormatType.PARENTHESIS;
        }

        return DashboardNegativeFormatType.EMPTY;
    }

    /**
     * Four names are accepted; null or unknown text, such as "Percentage", returns NONE, since
     * only "Percent" is listed.
     */
    public static DashboardNumberFormattingType readNumberFormattingType(String enumName) {
        if (enumName == null) return DashboardNumberFormattingType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardNumberFormattingType.NONE;
        } else if ("Number".compareTo(enumName) == 0) {
            return DashboardNumberFormattingType.NUMBER;
        } else if ("Percent".compareTo(enumName) == 0) {
            return DashboardNumberFormattingType.PERCENT;
        } else if ("Currency".compareTo(enumName) == 0) {
            return DashboardNumberFormattingType.CURRENCY;
        }

        return DashboardNumberFormattingType.NONE;
    }

    /**
     * Eleven rule names map to their own constants. Null or anything unlisted returns NONE, so
     * "AboveOrEqualValue" spelled that way would be read as no rule.
     */
    public static DashboardNumberRuleType readNumberRuleType(String enumName) {
        if (enumName == null) return DashboardNumberRuleType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.NONE;
        } else if ("TopItems".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.TOP_ITEMS;
        } else if ("TopPercent".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.TOP_PERCENT;
        } else if ("BottomItems".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.BOTTOM_ITEMS;
        } else if ("BottomPercent".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.BOTTOM_PERCENT;
        } else if ("AboveAverage".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.ABOVE_AVERAGE;
        } else if ("AboveValue".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.ABOVE_VALUE;
        } else if ("BelowAverage".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.BELOW_AVERAGE;
        } else if ("BelowValue".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.BELOW_VALUE;
        } else if ("AboveEqualsValue".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.ABOVE_EQUALS_VALUE;
        } else if ("BelowEqualsValue".compareTo(enumName) == 0) {
            return DashboardNumberRuleType.BELOW_EQUALS_VALUE;
        }

        return DashboardNumberRuleType.NONE;
    }

    /**
     * Three colorization modes are matched; null or other text gives SINGLE.
     */
    public static DashboardScatterMapColorizationModeType readScatterMapColorizationModeType(String enumName) {
        if (enumName == null) return DashboardScatterMapColorizationModeType.SINGLE;

        if ("Single".compareTo(enumName) == 0) {
            return DashboardScatterMapColorizationModeType.SINGLE;
        } else if ("Range".compareTo(enumName) == 0) {
            return DashboardScatterMapColorizationModeType.RANGE;
        } else if ("ConditionalFormatting".compareTo(enumName) == 0) {
            return DashboardScatterMapColorizationModeType.CONDITIONAL_FORMATTING;
        }

        return DashboardScatterMapColorizationModeType.SINGLE;
    }

    /**
     * Seven shape names are accepted, including "None"; null or unknown text also gives NONE.
     */
    public static DashboardShapeType readShapeType(String enumName) {
        if (enumName == null) return DashboardShapeType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardShapeType.NONE;
        } else if ("Circle".compareTo(enumName) == 0) {
            return DashboardShapeType.CIRCLE;
        } else if ("ArrowUp".compareTo(enumName) == 0) {
            return DashboardShapeType.ARROW_UP;
        } else if ("ArrowRight".compareTo(enumName) == 0) {
            return DashboardShapeType.ARROW_RIGHT;
        } else if ("ArrowDown".compareTo(enumName) == 0) {
            return DashboardShapeType.ARROW_DOWN;
        } else if ("ArrowLeft".compareTo(enumName) == 0) {
            return DashboardShapeType.ARROW_LEFT;
        } else if ("Dash".compareTo(enumName) == 0) {
            return DashboardShapeType.DASH;
        }

        return DashboardShapeType.NONE;
    }

    /**
     * Only "None", "Asc" and "Desc" are matched; longer spellings such as "Ascending" fall back to
     * NONE.
     */
    public static DashboardSortingType readSortingType(String enumName) {
        if (enumName == null) return DashboardSortingType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardSortingType.NONE;
        } else if ("Asc".compareTo(enumName) == 0) {
            return DashboardSortingType.ASC;
        } else if ("Desc".compareTo(enumName) == 0) {
            return DashboardSortingType.DESC;
        }

        return DashboardSortingType.NONE;
    }

    /**
     * Null-tolerant and falls back to NONE; readDashboardStringRuleOperator reads the same
     * operator names but throws on null and falls back to NOT_EMPTY.
     */
    public static DashboardStringRuleType readStringRuleType(String enumName) {
        if (enumName == null) return DashboardStringRuleType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardStringRuleType.NONE;
        } else if ("Equals".compareTo(enumName) == 0) {
            return DashboardStringRuleType.EQUALS;
        } else if ("NotEquals".compareTo(enumName) == 0) {
            return DashboardStringRuleType.NOT_EQUALS;
        } else if ("Contains".compareTo(enumName) == 0) {
            return DashboardStringRuleType.CONTAINS;
        } else if ("NotContains".compareTo(enumName) == 0) {
            return DashboardStringRuleType.NOT_CONTAINS;
        } else if ("StartsWith".compareTo(enumName) == 0) {
            return DashboardStringRuleType.STARTS_WITH;
        } else if ("EndsWith".compareTo(enumName) == 0) {
            return DashboardStringRuleType.ENDS_WITH;
        }

        return DashboardStringRuleType.NONE;
    }

    /**
     * Five line styles are matched; null or unknown text gives SOLID.
     */
    public static DashboardChartLineStyle readDashboardChartLineStyle(String enumName) {
        if (enumName == null) return DashboardChartLineStyle.SOLID;

        if ("Solid".compareTo(enumName) == 0) {
            return DashboardChartLineStyle.SOLID;
        } else if ("Dashed".compareTo(enumName) == 0) {
            return DashboardChartLineStyle.DASHED;
        } else if ("Dotted".compareTo(enumName) == 0) {
            return DashboardChartLineStyle.DOTTED;
        } else if ("DashDot".compareTo(enumName) == 0) {
            return DashboardChartLineStyle.DASH_DOT;
        } else if ("DashDotDot".compareTo(enumName) == 0) {
            return DashboardChartLineStyle.DASH_DOT_DOT;
        }

        return DashboardChartLineStyle.SOLID;
    }

    /**
     * "None" is not tested here, yet it returns NONE through the fallback, as do null and any
     * unlisted name; the five listed names map to their own constants.
     */
    public static DashboardChartLineType readDashboardChartLineType(String enumName) {
        if (enumName == null) return DashboardChartLineType.NONE;

        if ("Data".compareTo(enumName) == 0) {
            return DashboardChartLineType.DATA;
        } else if ("FixedValue".compareTo(enumName) == 0) {
            return DashboardChartLineType.FIXED_VALUE;
        } else if ("Highest".compareTo(enumName) == 0) {
            return DashboardChartLineType.HIGHEST;
        } else if ("Lowest".compareTo(enumName) == 0) {
            return DashboardChartLineType.LOWEST;
        } else if ("Average".compareTo(enumName) == 0) {
            return DashboardChartLineType.AVERAGE;
        }

        return DashboardChartLineType.NONE;
    }

    /**
     * "Inherit", "Left", "Center" and "Right" are accepted; null or other text gives INHERIT.
     */
    public static DashboardTextAlignment readTextAlignment(String enumName) {
        if (enumName == null) return DashboardTextAlignment.INHERIT;

        if ("Inherit".compareTo(enumName) == 0) {
            return DashboardTextAlignment.INHERIT;
        } else if ("Left".compareTo(enumName) == 0) {
            return DashboardTextAlignment.LEFT;
        } else if ("Center".compareTo(enumName) == 0) {
            return DashboardTextAlignment.CENTER;
        } else if ("Right".compareTo(enumName) == 0) {
            return DashboardTextAlignment.RIGHT;
        }

        return DashboardTextAlignment.INHERIT;
    }

    /**
     * Three names are accepted; null or anything else gives NONE.
     */
    public static DashboardTimeRuleType readTimeRuleType(String enumName) {
        if (enumName == null) return DashboardTimeRuleType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardTimeRuleType.NONE;
        } else if ("CustomRange".compareTo(enumName) == 0) {
            return DashboardTimeRuleType.CUSTOM_RANGE;
        } else if ("AllTime".compareTo(enumName) == 0) {
            return DashboardTimeRuleType.ALL_TIME;
        }

        return DashboardTimeRuleType.NONE;
    }

    /**
     * Only "Green" and "Red" are matched; null or any other colour name gives GREEN.
     */
    public static DashboardTreeMapBoundColorType readTreeMapBoundColorType(String enumName) {
        if (enumName == null) return DashboardTreeMapBoundColorType.GREEN;

        if ("Green".compareTo(enumName) == 0) {
            return DashboardTreeMapBoundColorType.GREEN;
        } else if ("Red".compareTo(enumName) == 0) {
            return DashboardTreeMapBoundColorType.RED;
        }

        return DashboardTreeMapBoundColorType.GREEN;
    }

    /**
     * "SingleColor" and "Gradient" are accepted; null or unknown text gives SINGLE_COLOR.
     */
    public static DashboardTreeMapColorType readTreeMapColorType(String enumName) {
        if (enumName == null) return DashboardTreeMapColorType.SINGLE_COLOR;

        if ("SingleColor".compareTo(enumName) == 0) {
            return DashboardTreeMapColorType.SINGLE_COLOR;
        } else if ("Gradient".compareTo(enumName) == 0) {
            return DashboardTreeMapColorType.GRADIENT;
        }

        return DashboardTreeMapColorType.SINGLE_COLOR;
    }

    /**
     * Three layout names are matched; null or unknown text gives SQUARIFIED.
     */
    public static DashboardTreeMapLayoutEnumType readTreeMapLayoutEnumType(String enumName) {
        if (enumName == null) return DashboardTreeMapLayoutEnumType.SQUARIFIED;

        if ("Squarified".compareTo(enumName) == 0) {
            return DashboardTreeMapLayoutEnumType.SQUARIFIED;
        } else if ("SliceAndDice".compareTo(enumName) == 0) {
            return DashboardTreeMapLayoutEnumType.SLICE_AND_DICE;
        } else if ("Strip".compareTo(enumName) == 0) {
            return DashboardTreeMapLayoutEnumType.STRIP;
        }

        return DashboardTreeMapLayoutEnumType.SQUARIFIED;
    }

    /**
     * Thirteen trendline names are tested, "None" first; null or a name such as "LinearRegression"
     * returns NONE, so the chart gets no trendline.
     */
    public static DashboardTrendlineType readTrendlineType(String enumName) {
        if (enumName == null) return DashboardTrendlineType.NONE;

        if ("None".compareTo(enumName) == 0) {
            return DashboardTrendlineType.NONE;
        } else if ("LinearFit".compareTo(enumName) == 0) {
            return DashboardTrendlineType.LINEAR_FIT;
        } else if ("QuadraticFit".compareTo(enumName) == 0) {
            return DashboardTrendlineType.QUADRATIC_FIT;
        } else if ("CubicFit".compareTo(enumName) == 0) {
            return DashboardTrendlineType.CUBIC_FIT;
        } else if ("QuarticFit".compareTo(enumName) == 0) {
            return DashboardTrendlineType.QUARTIC_FIT;
        } else if ("LogarithmicFit".compareTo(enumName) == 0) {
            return DashboardTrendlineType.LOGARITHMIC_FIT;
        } else if ("ExponentialFit".compareTo(enumName) == 0) {
            return DashboardTrendlineType.EXPONENTIAL_FIT;
        } else if ("PowerLawFit".compareTo(enumName) == 0) {
            return DashboardTrendlineType.POWER_LAW_FIT;
        } else if ("SimpleAverage".compareTo(enumName) == 0) {
            return DashboardTrendlineType.SIMPLE_AVERAGE;
        } else if ("ExponentialAverage".compareTo(enumName) == 0) {
            return DashboardTrendlineType.EXPONENTIAL_AVERAGE;
        } else if ("ModifiedAverage".compareTo(enumName) == 0) {
            return DashboardTrendlineType.MODIFIED_AVERAGE;
        } else if ("CumulativeAverage".compareTo(enumName) == 0) {
            return DashboardTrendlineType.CUMULATIVE_AVERAGE;
        } else if ("WeightedAverage".compareTo(enumName) == 0) {
            return DashboardTrendlineType.WEIGHTED_AVERAGE;
        }

        return DashboardTrendlineType.NONE;
    }

    /**
     * "Regular" and "Date" are accepted; null or other text gives REGULAR.
     */
    public static DashboardXmlaDimensionEnumType readXmlaDimensionEnumType(String enumName) {
        if (enumName == null) return DashboardXmlaDimensionEnumType.REGULAR;

        if ("Regular".compareTo(enumName) == 0) {
            return DashboardXmlaDimensionEnumType.REGULAR;
        } else if ("Date".compareTo(enumName) == 0) {
            return DashboardXmlaDimensionEnumType.DATE;
        }

        return DashboardXmlaDimensionEnumType.REGULAR;
    }

    /**
     * Five element names are matched; null or unknown text gives DIMENSION.
     */
    public static DashboardXmlaElementType readXmlaElementType(String enumName) {
        if (enumName == null) return DashboardXmlaElementType.DIMENSION;

        if ("Dimension".compareTo(enumName) == 0) {
            return DashboardXmlaElementType.DIMENSION;
        } else if ("Level".compareTo(enumName) == 0) {
            return DashboardXmlaElementType.LEVEL;
        } else if ("Hierarchy".compareTo(enumName) == 0) {
            return DashboardXmlaElementType.HIERARCHY;
        } else if ("Member".compareTo(enumName) == 0) {
            return DashboardXmlaElementType.MEMBER;
        } else if ("Set".compareTo(enumName) == 0) {
            return DashboardXmlaElementType.SET;
        }

        return DashboardXmlaElementType.DIMENSION;
    }

    /**
     * Null needs no guard because every equals call is made on a literal; null, "None", lower-case
     * "auto" and any other unlisted text all return NONE. "Auto" and the single-letter names each
     * map to the constant of the same name.
     */
    public static CPMKFormattingType readMKFormattingType(String enumName) {
        if ("Auto".equals(enumName)) {
            return CPMKFormattingType.AUTO;
        } else if ("T".equals(enumName)) {
            return CPMKFormattingType.T;
        } else if ("B".equals(enumName)) {
            return CPMKFormattingType.B;
        } else if ("M".equals(enumName)) {
            return CPMKFormattingType.M;
        } else if ("K".equals(enumName)) {
            return CPMKFormattingType.K;
        }
        return CPMKFormattingType.NONE;
    }

    /**
     * Strict reader: it returns one of five matched constants or throws. Null is not guarded, so a
     * null name fails with NullPointerException on the first comparison.
     */
    public static DashboardElementType readDashboardElementType(String enumName) {
        DashboardElementType collectionElementType = DashboardElementType.__DEFAULT;

        // compareTo is called on the argument here, the reverse of the lenient readers, which is
        // why null cannot reach the final branch.
        if (enumName.compareTo("Field") == 0) {
            collectionElementType = DashboardElementType.FIELD;
        } else if (enumName.compareTo("AdditionalTable") == 0) {
            collectionElementType = DashboardElementType.ADDITIONAL_TABLE;
        } else if (enumName.compareTo("ServiceAdditionalTable") == 0) {
            collectionElementType = DashboardElementType.SERVICE_ADDITIONAL_TABLE;
        } else if (enumName.compareTo("Binding") == 0) {
            collectionElementType = DashboardElementType.BINDING;
        } else if (enumName.compareTo("MeasureColumn") == 0) {
            collectionElementType = DashboardElementType.MEASURE_COLUMN;
        } else {
            // Any unlisted name, e.g. "field" in lower case, ends reading with this exception; the
            // message names the enum but not the rejected text.
            throw new RuntimeException("Unidentified string for DashboardElementType");
        }
        return collectionElementType;
    }

    /**
     * Null throws NullPointerException because equals is called on the argument. "None", "Label"
     * and "Value" map to their own constants, and every other string, including "LabelValue" and
     * typos, gives LABEL_VALUE.
     */
    public static DashboardChartCenterLabelMode readDashboardChartCenterLabelMode(String s) {
        if (s.equals("None")) return DashboardChartCenterLabelMode.NONE;
        else if (s.equals("Label")) return DashboardChartCenterLabelMode.LABEL;
        else if (s.equals("Value")) return DashboardChartCenterLabelMode.VALUE;
        else return DashboardChartCenterLabelMode.LABEL_VALUE;
    }

    /**
     * Only the exact text "Bottom" gives BOTTOM; "bottom", "Top" or any other non-null string
     * gives TOP, and null throws NullPointerException.
     */
    public static DashboardChartLegendLocation readDashboardChartLegendLocation(String s) {
        if (s.equals("Bottom")) return DashboardChartLegendLocation.BOTTOM;
        else return DashboardChartLegendLocation.TOP;
    }

    /**
     * "Center" and "Right" are matched; "Left" and every other non-null string reach the else
     * branch and give LEFT. Null throws NullPointerException.
     */
    public static DashboardChartLegendHorizontalAlignment readDashboardChartLegendHorizontalAlignment(String s) {
        if (s.equals("Center")) return DashboardChartLegendHorizontalAlignment.CENTER;
        else if (s.equals("Right")) return DashboardChartLegendHorizontalAlignment.RIGHT;
        else return DashboardChartLegendHorizontalAlignment.LEFT;
    }

    /**
     * Strict like readDashboardElementType: six names are accepted, null throws
     * NullPointerException and anything else throws RuntimeException.
     */
    public static PeriodRelation readPeriodRelation(String enumName) {
        PeriodRelation collectionElementType = PeriodRelation.__DEFAULT;

        if (enumName.compareTo("All") == 0) {
            collectionElementType = PeriodRelation.ALL;
        } else if (enumName.compareTo("Previous") == 0) {
            collectionElementType = PeriodRelation.PREVIOUS;
        } else if (enumName.compareTo("Last") == 0) {
            collectionElementType = PeriodRelation.LAST;
        } else if (enumName.compareTo("ToDate") == 0) {
            collectionElementType = PeriodRelation.TO_DATE;
        } else if (enumName.compareTo("This") == 0) {
            collectionElementType = PeriodRelation.THIS;
        } else if (enumName.compareTo("Next") == 0) {
            collectionElementType = PeriodRelation.NEXT;
        } else {
            // The rejected text is quoted in the message, e.g. "Prior" produces: Unidentified
            // string for PeriodRelation: "Prior".
            throw new RuntimeException("Unidentified string for PeriodRelation: \"" + enumName + "\"");
        }
        return collectionElementType;
    }
    /**
     * Accepts the same six period names as readDateAggregationType, minus "Hour" and "Minute".
     * Here "Hour" or any other unlisted name throws, with the name quoted in the message, instead
     * of defaulting to YEAR.
     */
    public static PeriodType readPeriodType(String enumName) {
        PeriodType collectionElementType = PeriodType.__DEFAULT;

        if (enumName.compareTo("Day") == 0) {
            collectionElementType = PeriodType.DAY;
        } else if (enumName.compareTo("Week") == 0) {
            collectionElementType = PeriodType.WEEK;
        } else if (enumName.compareTo("Month") == 0) {
            collectionElementType = PeriodType.MONTH;
        } else if (enumName.compareTo("Quarter") == 0) {
            collectionElementType = PeriodType.QUARTER;
        } else if (enumName.compareTo("Semester") == 0) {
            collectionElementType = PeriodType.SEMESTER;
        } else if (enumName.compareTo("Year") == 0) {
            collectionElementType = PeriodType.YEAR;
        } else {
            throw new RuntimeException("Unidentified string for PeriodType: \"" + enumName + "\"");
        }
        return collectionElementType;
    }

    /**
     * "Both", "Horizontal" and "Vertical" are matched; "None" and any other non-null string give
     * NONE, and null throws NullPointerException.
     */
    public static DashboardChartGridLinesMode readDashboardChartGridLinesMode(String s) {
        if (s.equals("Both")) return DashboardChartGridLinesMode.BOTH;
        else if (s.equals("Horizontal")) return DashboardChartGridLinesMode.HORIZONTAL;
        else if (s.equals("Vertical")) return DashboardChartGridLinesMode.VERTICAL;
        else return DashboardChartGridLinesMode.NONE;
    }

    /**
     * Names are compared exactly, so "XAxis" gives XAXIS but "xAxis" or "X" gives NONE. Null
     * throws NullPointerException.
     */
    public static DashboardChartAxisTitlesMode readDashboardChartAxisTitlesMode(String s) {
        if (s.equals("Both")) return DashboardChartAxisTitlesMode.BOTH;
        else if (s.equals("XAxis")) return DashboardChartAxisTitlesMode.XAXIS;
        else if (s.equals("YAxis")) return DashboardChartAxisTitlesMode.YAXIS;
        else return DashboardChartAxisTitlesMode.NONE;
    }

    /**
     * compareTo is called on the argument, so null throws NullPointerException. "Rules", "Scales"
     * and "Bars" map to their own constants; "None" and every other string return NONE.
     */
    public static ConditionalFormattingStyle readConditionalFormattingStyle(String enumName) {
        if (enumName.compareTo("Rules") == 0) {
            return ConditionalFormattingStyle.RULES;
        } else if (enumName.compareTo("Scales") == 0) {
            return ConditionalFormattingStyle.SCALES;
        } else if (enumName.compareTo("Bars") == 0) {
            return ConditionalFormattingStyle.BARS;
        }
        return ConditionalFormattingStyle.NONE;
    }

    /**
     * "Equal" itself is not tested: it, null and any unlisted name (for example "Equals" or
     * "equal") all return EQUAL through the fallback. The seven other operators map to their own
     * constants.
     */
    public static DashboardNumericRuleOperator readDashboardNumericRuleOperator(String enumName) {
        if (enumName == null) return DashboardNumericRuleOperator.EQUAL;

        if ("NotEqual".compareTo(enumName) == 0) {
            return DashboardNumericRuleOperator.NOT_EQUAL;
        } else if ("GreaterThan".compareTo(enumName) == 0) {
            return DashboardNumericRuleOperator.GREATER_THAN;
        } else if ("LessThan".compareTo(enumName) == 0) {
            return DashboardNumericRuleOperator.LESS_THAN;
        } else if ("GreaterThanOrEqual".compareTo(enumName) == 0) {
            return DashboardNumericRuleOperator.GREATER_THAN_OR_EQUAL;
        } else if ("LessThanOrEqual".compareTo(enumName) == 0) {
            return DashboardNumericRuleOperator.LESS_THAN_OR_EQUAL;
        } else if ("Between".compareTo(enumName) == 0) {
            return DashboardNumericRuleOperator.BETWEEN;
        } else if ("NotBetween".compareTo(enumName) == 0) {
            return DashboardNumericRuleOperator.NOT_BETWEEN;
        }

        return DashboardNumericRuleOperator.EQUAL;
    }

    /**
     * "Number" and "NumberValue" are not listed; they, null and any unknown text return
     * NUMBER_VALUE. "String" and "Date" map to STRING_VALUE and DATE_VALUE respectively.
     */
    public static ConditionalFormattingInputType readConditionalFormattingInputType(String enumName) {
        if (enumName == null) return ConditionalFormattingInputType.NUMBER_VALUE;

        if ("Percentage".compareTo(enumName) == 0) {
            return ConditionalFormattingInputType.PERCENTAGE;
        } else if ("String".compareTo(enumName) == 0) {
            return ConditionalFormattingInputType.STRING_VALUE;
        } else if ("Date".compareTo(enumName) == 0) {
            return ConditionalFormattingInputType.DATE_VALUE;
        } else if ("Field".compareTo(enumName) == 0) {
            return ConditionalFormattingInputType.FIELD;
        }
        return ConditionalFormattingInputType.NUMBER_VALUE;
    }

    /**
     * No null guard: compareTo is called on the argument, so null throws NullPointerException.
     * Seven names are tested explicitly, and the else branch makes NOT_EMPTY the result for
     * "NotEmpty" and for every unmatched string.
     */
    public static DashboardStringRuleOperator readDashboardStringRuleOperator(String enumName) {
        if (enumName.compareTo("Equals") == 0) {
            return DashboardStringRuleOperator.EQUALS;
        } else if (enumName.compareTo("NotEquals") == 0) {
            return DashboardStringRuleOperator.NOT_EQUALS;
        } else if (enumName.compareTo("Contains") == 0) {
            return DashboardStringRuleOperator.CONTAINS;
        } else if (enumName.compareTo("NotContains") == 0) {
            return DashboardStringRuleOperator.NOT_CONTAINS;
        } else if (enumName.compareTo("StartsWith") == 0) {
            return DashboardStringRuleOperator.STARTS_WITH;
        } else if (enumName.compareTo("EndsWith") == 0) {
            return DashboardStringRuleOperator.ENDS_WITH;
        } else if (enumName.compareTo("Empty") == 0) {
            return DashboardStringRuleOperator.EMPTY;
        } else {
            // Because this branch catches everything, a typo such as "Equal" or "contains" is read
            // as NOT_EMPTY instead of the intended operator, so new operator names must be added
            // above it.
            return DashboardStringRuleOperator.NOT_EMPTY;
        }
    }
}
