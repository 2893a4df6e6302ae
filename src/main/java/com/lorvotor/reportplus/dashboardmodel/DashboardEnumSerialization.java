/*
 * Turns dashboard model enum constants into the exact text names used in serialized output. There
 * is one static method per enum type and no shared state, so calls are independent and can come in
 * any order. Each method switches on its argument and returns a fixed literal, usually the
 * constant name in PascalCase, so SPLINE_AREA becomes "SplineArea". Most default branches return
 * the same literal as the first case; some return a literal that no case produces, and three throw
 * RuntimeException. Passing null to any method makes its switch throw NullPointerException before
 * any branch is chosen.
 */
package com.lorvotor.reportplus.dashboardmodel;

import com.lorvotor.controls.CPMKFormattingType;

/**
 * Utility class that writes dashboard enum values as their serialized string names.
 */
public class DashboardEnumSerialization {

    /**
     * Underscores are dropped and each word is capitalized, so GLOBAL_FILTER gives "GlobalFilter".
     * A constant outside the three cases is written as "Column", the same text as COLUMN.
     */
    public static String writeActionParameterSourceType(DashboardActionParameterSourceType value) {
        switch (value) {
            case COLUMN:
                return "Column";
            case LITERAL:
                return "Literal";
            case GLOBAL_FILTER:
                return "GlobalFilter";
            default:
                return "Column";
        }
    }

    /**
     * Only BLANK and SELF have cases. Any other DashboardUrlTargetType constant falls to default
     * and is written "Blank", which looks the same in the output as BLANK.
     */
    public static String writeUrlTargetType(DashboardUrlTargetType value) {
        switch (value) {
            case BLANK:
                return "Blank";
            case SELF:
                return "Self";
            default:
                return "Blank";
        }
    }

    /**
     * OPEN_URL becomes "OpenUrl", with only the first letter of each word in upper case. Constants
     * without a case are written "OpenDashboard".
     */
    public static String writeActionTargetType(DashboardActionTargetType value) {
        switch (value) {
            case OPEN_DASHBOARD:
                return "OpenDashboard";
            case OPEN_URL:
                return "OpenUrl";
            default:
                return "OpenDashboard";
        }
    }

    /**
     * There are two named triggers, and the fallback reuses "SelectRow", so the written text alone
     * cannot tell SELECT_ROW apart from a constant that has no case.
     */
    public static String writeActionTriggerType(DashboardActionTriggerType value) {
        switch (value) {
            case SELECT_ROW:
                return "SelectRow";
            case MAXIMIZE:
                return "Maximize";
            default:
                return "SelectRow";
        }
    }

    /**
     * Ten aggregation constants have cases. The default returns "Auto", the same text as AUTO, so
     * an unlisted constant is serialized as if it were AUTO.
     */
    public static String writeAggregationType(DashboardAggregationType value) {
        switch (value) {
            case AUTO:
                return "Auto";
            case COUNT_ROWS:
                return "CountRows";
            case COUNT_NON_EMPTY:
                return "CountNonEmpty";
            case COUNT_DISTINCT:
                return "CountDistinct";
            case MIN:
                return "Min";
            case MAX:
                return "Max";
            case SUM:
                return "Sum";
            case AVG:
                return "Avg";
            // The word split follows the underscore, so ST_DEV gives "StDev" and not "Stdev".
            case ST_DEV:
                return "StDev";
            case VARIANCE:
                return "Variance";
            default:
                return "Auto";
        }
    }

    /**
     * Each color maps one to one, and NONE is written "None". An unlisted constant is written
     * "Blue", not "None".
     */
    public static String writeBandColorType(DashboardBandColorType value) {
        switch (value) {
            case BLUE:
                return "Blue";
            case GREEN:
                return "Green";
            case RED:
                return "Red";
            case YELLOW:
                return "Yellow";
            case GRAY:
                return "Gray";
            case WHITE:
                return "White";
            case NONE:
                return "None";
            default:
                return "Blue";
        }
    }

    /**
     * A two-way mapping: NUMBER_VALUE gives "NumberValue", and any other constant, PERCENTAGE
     * included, gives "Percentage".
     */
    public static String writeBandType(DashboardBandType value) {
        switch (value) {
            case PERCENTAGE:
                return "Percentage";
            case NUMBER_VALUE:
                return "NumberValue";
            default:
                return "Percentage";
        }
    }

    /**
     * Uses the same "NumberValue" literal as writeBandType, but for a different enum. Here the
     * fallback is "NumberValue" itself, so unlisted constants match NUMBER_VALUE.
     */
    public static String writeBoundValueType(DashboardBoundValueType value) {
        switch (value) {
            case NUMBER_VALUE:
                return "NumberValue";
            case LOWEST_VALUE:
                return "LowestValue";
            case HIGHEST_VALUE:
                return "HighestValue";
            default:
                return "NumberValue";
        }
    }

    /**
     * The largest mapping here, with one literal per chart kind. Multiword names follow the
     * PascalCase rule, so STACKED_COLUMN becomes "StackedColumn", and the default returns
     * "Column".
     */
    public static String writeChartType(DashboardChartType value) {
        switch (value) {
            case COLUMN:
                return "Column";
            case LINE:
                return "Line";
            case BAR:
                return "Bar";
            case AREA:
                return "Area";
            case SPLINE:
                return "Spline";
            case SPLINE_AREA:
                return "SplineArea";
            case STEP_AREA:
                return "StepArea";
            case STEP_LINE:
                return "StepLine";
            case COMPOSITE:
                return "Composite";
            case BUBBLE:
                return "Bubble";
            case CANDLESTICK:
                return "Candlestick";
            // OHLC breaks the PascalCase pattern and stays fully upper case.
            case OHLC:
                return "OHLC";
            case PIE:
                return "Pie";
            case RADIAL_LINES:
                return "RadialLines";
            case RADIAL_COLUMNS:
                return "RadialColumns";
            case RADIAL_PIE:
                return "RadialPie";
            case SCATTER:
                return "Scatter";
            case POLAR_AREA:
                return "PolarArea";
            case POLAR_LINES:
                return "PolarLines";
            case POLAR_SCATTER:
                return "PolarScatter";
            case STACKED_COLUMN:
                return "StackedColumn";
            case STACKED_AREA:
                return "StackedArea";
            case STACKED_BAR:
                return "StackedBar";
            case DOUGHNUT:
                return "Doughnut";
            case FUNNEL:
                return "Funnel";
            case TIME_SERIES:
                return "TimeSeries";
            default:
                return "Column";
        }
    }

    /**
     * HIGHEST and LOWEST map to "Highest" and "Lowest". Any other constant is written "Highest".
     */
    public static String writeChoroplethMapColorType(DashboardChoroplethMapColorType value) {
        switch (value) {
            case HIGHEST:
                return "Highest";
            case LOWEST:
                return "Lowest";
            default:
                return "Highest";
        }
    }

    /**
     * ASPECT_FILL gives "AspectFill" and FULL_SIZE gives "FullSize". The fallback is "AspectFit",
     * the same as the first case.
     */
    public static String writeContentModeType(DashboardContentModeType value) {
        switch (value) {
            case ASPECT_FIT:
                return "AspectFit";
            case ASPECT_FILL:
                return "AspectFill";
            case FULL_SIZE:
                return "FullSize";
            default:
                return "AspectFit";
        }
    }

    /**
     * The fallback "String" is also what STRING1 produces, so once written the two cannot be told
     * apart.
     */
    public static String writeDataType(DashboardDataType value) {
        switch (value) {
            // The digit in the constant name is dropped, so STRING1 is written as plain "String".
            case STRING1:
                return "String";
            case NUMBER:
                return "Number";
            case DATE:
                return "Date";
            case DATE_TIME:
                return "DateTime";
            case TIME:
                return "Time";
            default:
                return "String";
        }
    }

    /**
     * Eight constants have cases, from YEAR through MINUTE. Unlisted ones are written "Year".
     */
    public static String writeDateAggregationType(DashboardDateAggregationType value) {
        switch (value) {
            case YEAR:
                return "Year";
            case SEMESTER:
                return "Semester";
            case QUARTER:
                return "Quarter";
            case MONTH:
                return "Month";
            case WEEK:
                return "Week";
            case DAY:
                return "Day";
            case HOUR:
                return "Hour";
            case MINUTE:
                return "Minute";
            default:
                return "Year";
        }
    }

    /**
     * Twenty-two rule constants have cases. TRAILING_TWELVE_MONTHS gives "TrailingTwelveMonths",
     * and the default returns "None", the same as NONE.
     */
    public static String writeDateRuleType(DashboardDateRuleType value) {
        switch (value) {
            case NONE:
                return "None";
            case CUSTOM_RANGE:
                return "CustomRange";
            case LAST_WEEK:
                return "LastWeek";
            case LAST_MONTH:
                return "LastMonth";
            case LAST_YEAR:
                return "LastYear";
            case YEAR_TO_DATE:
                return "YearToDate";
            case QUARTER_TO_DATE:
                return "QuarterToDate";
            case MONTH_TO_DATE:
                return "MonthToDate";
            case ALL_TIME:
                return "AllTime";
            case YESTERDAY:
                return "Yesterday";
            case TODAY:
                return "Today";
            case THIS_MONTH:
                return "ThisMonth";
            case THIS_QUARTER:
                return "ThisQuarter";
            case THIS_YEAR:
                return "ThisYear";
            case PREVIOUS_MONTH:
                return "PreviousMonth";
            case PREVIOUS_QUARTER:
                return "PreviousQuarter";
            case PREVIOUS_YEAR:
                return "PreviousYear";
            case NEXT_MONTH:
                return "NextMonth";
            case NEXT_QUARTER:
                return "NextQuarter";
            case NEXT_YEAR:
                return "NextYear";
            case TRAILING_TWELVE_MONTHS:
                return "TrailingTwelveMonths";
            case CUSTOM_RULE:
                return "CustomRule";
            default:
                return "None";
        }
    }

    /**
     * Covers all four DashboardFilterEnumType constants. For example FILTER_EMPTY_VALUES, whose
     * int code is 1, is written "FilterEmptyValues". The fallback "AllValues" matches that enum's
     * own __DEFAULT.
     */
    public static String writeFilterEnumType(DashboardFilterEnumType value) {
        switch (value) {
            case ALL_VALUES:
                return "AllValues";
            case FILTER_EMPTY_VALUES:
                return "FilterEmptyValues";
            case SELECTED_VALUES:
                return "SelectedValues";
            case FILTER_BY_RULE:
                return "FilterByRule";
            default:
                return "AllValues";
        }
    }

    /**
     * Three sizes map to their capitalized names. Anything else is written "Small".
     */
    public static String writeFontSizeType(DashboardFontSizeType value) {
        switch (value) {
            case SMALL:
                return "Small";
            case MEDIUM:
                return "Medium";
            case LARGE:
                return "Large";
            default:
                return "Small";
        }
    }

    /**
     * BULLET_GRAPH gives "BulletGraph" and SINGLE_VALUE gives "SingleValue". The fallback is
     * "Circular".
     */
    public static String writeGaugeViewType(DashboardGaugeViewType value) {
        switch (value) {
            case CIRCULAR:
                return "Circular";
            case LINEAR:
                return "Linear";
            case SINGLE_VALUE:
                return "SingleValue";
            case BULLET_GRAPH:
                return "BulletGraph";
            default:
                return "Circular";
        }
    }

    /**
     * Three operators have cases. Any other constant is written "Equals", the same text as EQUALS.
     */
    public static String writeGlobalFilterBindingOperatorType(DashboardGlobalFilterBindingOperatorType value) {
        switch (value) {
            case EQUALS:
                return "Equals";
            case CONTAINS:
                return "Contains";
            case BETWEEN:
                return "Between";
            default:
                return "Equals";
        }
    }

    /**
     * Works like writeDataType with fewer cases. STRING1 is again written as "String", and so is
     * any constant without a case.
     */
    public static String writeGlobalVariableValueType(DashboardGlobalVariableValueType value) {
        switch (value) {
            case STRING1:
                return "String";
            case NUMBER:
                return "Number";
            case DATE_TIME:
                return "DateTime";
            default:
                return "String";
        }
    }

    /**
     * LATITUDE_LONGITUDE_FIELDS becomes "LatitudeLongitudeFields". The fallback is the
     * single-field literal.
     */
    public static String writeHeatMapLocationType(DashboardHeatMapLocationType value) {
        switch (value) {
            case LATITUDE_LONGITUDE_SINGLE_FIELD:
                return "LatitudeLongitudeSingleField";
            case LATITUDE_LONGITUDE_FIELDS:
                return "LatitudeLongitudeFields";
            default:
                return "LatitudeLongitudeSingleField";
        }
    }

    /**
     * VALUE_AND_PERCENTAGE gives "ValueAndPercentage", and the fallback is "Percentage".
     * writeLabelDisplayMode produces the same three literals from a different enum.
     */
    public static String writeIndicatorDifferenceMode(DashboardIndicatorDifferenceMode value) {
        switch (value) {
            case PERCENTAGE:
                return "Percentage";
            case VALUE:
                return "Value";
            case VALUE_AND_PERCENTAGE:
                return "ValueAndPercentage";
            default:
                return "Percentage";
        }
    }

    /**
     * Eleven constants have cases, mostly the same literals that writeDateRuleType uses. Anything
     * unlisted is written "AllTime".
     */
    public static String writeIndicatorTargetDateFilterType(DashboardIndicatorTargetDateFilterType value) {
        switch (value) {
            case ALL_TIME:
                return "AllTime";
            case CUSTOM_RANGE:
                return "CustomRange";
            case YEAR_TO_DATE:
                return "YearToDate";
            case QUARTER_TO_DATE:
                return "QuarterToDate";
            case MONTH_TO_DATE:
                return "MonthToDate";
            case PREVIOUS_YEAR:
                return "PreviousYear";
            case PREVIOUS_QUARTER:
                return "PreviousQuarter";
            case PREVIOUS_MONTH:
                return "PreviousMonth";
            case THIS_YEAR:
                return "ThisYear";
            case THIS_QUARTER:
                return "ThisQuarter";
            case THIS_MONTH:
                return "ThisMonth";
            default:
                return "AllTime";
        }
    }

    /**
     * Compound names keep every word, so MONTH_TO_DATE_PREVIOUS_YEAR gives
     * "MonthToDatePreviousYear". The fallback is the first literal, "YearToDatePreviousYear".
     */
    public static String writeIndicatorVisualizationType(DashboardIndicatorVisualizationType value) {
        switch (value) {
            case YEAR_TO_DATE_PREVIOUS_YEAR:
                return "YearToDatePreviousYear";
            case QUARTER_TO_DATE_PREVIOUS_QUARTER:
                return "QuarterToDatePreviousQuarter";
            case QUARTER_TO_DATE_PREVIOUS_YEAR:
                return "QuarterToDatePreviousYear";
            case MONTH_TO_DATE_PREVIOUS_MONTH:
                return "MonthToDatePreviousMonth";
            case MONTH_TO_DATE_PREVIOUS_YEAR:
                return "MonthToDatePreviousYear";
            case LAST_YEARS:
                return "LastYears";
            case LAST_QUARTERS:
                return "LastQuarters";
            case LAST_MONTHS:
                return "LastMonths";
            case LAST_DAYS:
                return "LastDays";
            case LAST_HOURS:
                return "LastHours";
            case LAST_MINUTES:
                return "LastMinutes";
            default:
                return "YearToDatePreviousYear";
        }
    }

    /**
     * Same literal set and fallback as writeIndicatorDifferenceMode, applied to
     * DashboardLabelDisplayMode.
     */
    public static String writeLabelDisplayMode(DashboardLabelDisplayMode value) {
        switch (value) {
            case PERCENTAGE:
                return "Percentage";
            case VALUE:
                return "Value";
            case VALUE_AND_PERCENTAGE:
                return "ValueAndPercentage";
            default:
                return "Percentage";
        }
    }

    /**
     * Three location kinds, two of which share their literals with writeHeatMapLocationType. The
     * fallback is "Geocoding".
     */
    public static String writeMapLocationType(DashboardMapLocationType value) {
        switch (value) {
            case GEOCODING:
                return "Geocoding";
            case LATITUDE_LONGITUDE_SINGLE_FIELD:
                return "LatitudeLongitudeSingleField";
            case LATITUDE_LONGITUDE_FIELDS:
                return "LatitudeLongitudeFields";
            default:
                return "Geocoding";
        }
    }

    /**
     * STANDARD, SATELLITE and HYBRID map to capitalized names. Others are written "Standard".
     */
    public static String writeMapVisualizationType(DashboardMapVisualizationType value) {
        switch (value) {
            case STANDARD:
                return "Standard";
            case SATELLITE:
                return "Satellite";
            case HYBRID:
                return "Hybrid";
            default:
                return "Standard";
        }
    }

    /**
     * EMPTY is written as the word "Empty", not as an empty string. Unlisted constants also give
     * "Empty".
     */
    public static String writeNegativeFormatType(DashboardNegativeFormatType value) {
        switch (value) {
            case EMPTY:
                return "Empty";
            case MINUS_SIGN:
                return "MinusSign";
            case PARENTHESIS:
                return "Parenthesis";
            default:
                return "Empty";
        }
    }

    /**
     * Four formatting kinds. The default returns "None", the same as NONE.
     */
    public static String writeNumberFormattingType(DashboardNumberFormattingType value) {
        switch (value) {
            case NONE:
                return "None";
            case NUMBER:
                return "Number";
            case PERCENT:
                return "Percent";
            case CURRENCY:
                return "Currency";
            default:
                return "None";
        }
    }

    /**
     * Eleven cases. Compound operators keep every word, so ABOVE_EQUALS_VALUE gives
     * "AboveEqualsValue". The fallback is "None".
     */
    public static String writeNumberRuleType(DashboardNumberRuleType value) {
        switch (value) {
            case NONE:
                return "None";
            case TOP_ITEMS:
                return "TopItems";
            case TOP_PERCENT:
                return "TopPercent";
            case BOTTOM_ITEMS:
                return "BottomItems";
            case BOTTOM_PERCENT:
                return "BottomPercent";
            case ABOVE_AVERAGE:
                return "AboveAverage";
            case ABOVE_VALUE:
                return "AboveValue";
            case BELOW_AVERAGE:
                return "BelowAverage";
            case BELOW_VALUE:
                return "BelowValue";
            case ABOVE_EQUALS_VALUE:
                return "AboveEqualsValue";
            case BELOW_EQUALS_VALUE:
                return "BelowEqualsValue";
            default:
                return "None";
        }
    }

    /**
     * CONDITIONAL_FORMATTING gives "ConditionalFormatting". Any other constant is written
     * "Single".
     */
    public static String writeScatterMapColorizationModeType(DashboardScatterMapColorizationModeType value) {
        switch (value) {
            case SINGLE:
                return "Single";
            case RANGE:
                return "Range";
            case CONDITIONAL_FORMATTING:
                return "ConditionalFormatting";
            default:
                return "Single";
        }
    }

    /**
     * Direction words attach to "Arrow", so ARROW_LEFT gives "ArrowLeft". The fallback is "None".
     */
    public static String writeShapeType(DashboardShapeType value) {
        switch (value) {
            case NONE:
                return "None";
            case CIRCLE:
                return "Circle";
            case ARROW_UP:
                return "ArrowUp";
            case ARROW_RIGHT:
                return "ArrowRight";
            case ARROW_DOWN:
                return "ArrowDown";
            case ARROW_LEFT:
                return "ArrowLeft";
            case DASH:
                return "Dash";
            default:
                return "None";
        }
    }

    /**
     * Short constants are only capitalized, so ASC gives "Asc" and DESC gives "Desc". Anything
     * else is written "None".
     */
    public static String writeSortingType(DashboardSortingType value) {
        switch (value) {
            case NONE:
                return "None";
            case ASC:
                return "Asc";
            case DESC:
                return "Desc";
            default:
                return "None";
        }
    }

    /**
     * Has a NONE case and falls back to "None". writeDashboardStringRuleOperator, which has no
     * NONE case, falls back to "NotEmpty" instead.
     */
    public static String writeStringRuleType(DashboardStringRuleType value) {
        switch (value) {
            case NONE:
                return "None";
            case EQUALS:
                return "Equals";
            case NOT_EQUALS:
                return "NotEquals";
            case CONTAINS:
                return "Contains";
            case NOT_CONTAINS:
                return "NotContains";
            case STARTS_WITH:
                return "StartsWith";
            case ENDS_WITH:
                return "EndsWith";
            default:
                return "None";
        }
    }

    /**
     * Multi-part styles join their words, so DASH_DOT_DOT gives "DashDotDot". The fallback is
     * "Solid".
     */
    public static String writeDashboardChartLineStyle(DashboardChartLineStyle value) {
        switch (value) {
            case SOLID:
                return "Solid";
            case DASHED:
                return "Dashed";
            case DOTTED:
                return "Dotted";
            case DASH_DOT:
                return "DashDot";
            case DASH_DOT_DOT:
                return "DashDotDot";
            default:
                return "Solid";
        }
    }

    /**
     * FIXED_VALUE gives "FixedValue". The default returns "None", the same as NONE.
     */
    public static String writeDashboardChartLineType(DashboardChartLineType value) {
        switch (value) {
            case NONE:
                return "None";
            case DATA:
                return "Data";
            case FIXED_VALUE:
                return "FixedValue";
            case HIGHEST:
                return "Highest";
            case LOWEST:
                return "Lowest";
            case AVERAGE:
                return "Average";
            default:
                return "None";
        }
    }

    /**
     * Four alignments. Constants without a case are written "Inherit".
     */
    public static String writeTextAlignment(DashboardTextAlignment value) {
        switch (value) {
            case INHERIT:
                return "Inherit";
            case LEFT:
                return "Left";
            case CENTER:
                return "Center";
            case RIGHT:
                return "Right";
            default:
                return "Inherit";
        }
    }

    /**
     * Only three cases. The default returns "None".
     */
    public static String writeTimeRuleType(DashboardTimeRuleType value) {
        switch (value) {
            case NONE:
                return "None";
            case CUSTOM_RANGE:
                return "CustomRange";
            case ALL_TIME:
                return "AllTime";
            default:
                return "None";
        }
    }

    /**
     * Two colors. An unlisted constant is written "Green".
     */
    public static String writeTreeMapBoundColorType(DashboardTreeMapBoundColorType value) {
        switch (value) {
            case GREEN:
                return "Green";
            case RED:
                return "Red";
            default:
                return "Green";
        }
    }

    /**
     * SINGLE_COLOR gives "SingleColor", and it is also the fallback.
     */
    public static String writeTreeMapColorType(DashboardTreeMapColorType value) {
        switch (value) {
            case SINGLE_COLOR:
                return "SingleColor";
            case GRADIENT:
                return "Gradient";
            default:
                return "SingleColor";
        }
    }

    /**
     * SLICE_AND_DICE gives "SliceAndDice". The fallback is "Squarified".
     */
    public static String writeTreeMapLayoutEnumType(DashboardTreeMapLayoutEnumType value) {
        switch (value) {
            case SQUARIFIED:
                return "Squarified";
            case SLICE_AND_DICE:
                return "SliceAndDice";
            case STRIP:
                return "Strip";
            default:
                return "Squarified";
        }
    }

    /**
     * Thirteen cases. POWER_LAW_FIT gives "PowerLawFit", and unlisted constants give "None".
     */
    public static String writeTrendlineType(DashboardTrendlineType value) {
        switch (value) {
            case NONE:
                return "None";
            case LINEAR_FIT:
                return "LinearFit";
            case QUADRATIC_FIT:
                return "QuadraticFit";
            case CUBIC_FIT:
                return "CubicFit";
            case QUARTIC_FIT:
                return "QuarticFit";
            case LOGARITHMIC_FIT:
                return "LogarithmicFit";
            case EXPONENTIAL_FIT:
                return "ExponentialFit";
            case POWER_LAW_FIT:
                return "PowerLawFit";
            case SIMPLE_AVERAGE:
                return "SimpleAverage";
            case EXPONENTIAL_AVERAGE:
                return "ExponentialAverage";
            case MODIFIED_AVERAGE:
                return "ModifiedAverage";
            case CUMULATIVE_AVERAGE:
                return "CumulativeAverage";
            case WEIGHTED_AVERAGE:
                return "WeightedAverage";
            default:
                return "None";
        }
    }

    /**
     * REGULAR and DATE have cases. Others are written "Regular".
     */
    public static String writeXmlaDimensionEnumType(DashboardXmlaDimensionEnumType value) {
        switch (value) {
            case REGULAR:
                return "Regular";
            case DATE:
                return "Date";
            default:
                return "Regular";
        }
    }

    /**
     * Five element kinds. The fallback is "Dimension".
     */
    public static String writeXmlaElementType(DashboardXmlaElementType value) {
        switch (value) {
            case DIMENSION:
                return "Dimension";
            case LEVEL:
                return "Level";
            case HIERARCHY:
                return "Hierarchy";
            case MEMBER:
                return "Member";
            case SET:
                return "Set";
            default:
                return "Dimension";
        }
    }

    /**
     * The argument type comes from com.lorvotor.controls rather than this package. Single-letter
     * constants are written as that same letter. Unlike the methods above, the fallback "None"
     * differs from the first case, "Auto", and no case produces it.
     */
    public static String writeMKFormattingType(CPMKFormattingType value) {
        switch (value) {
            case AUTO:
                return "Auto";
            case T:
                return "T";
            case B:
                return "B";
            case M:
                return "M";
            case K:
                return "K";
            default:
                return "None";
        }
    }

    /**
     * There is no fallback literal. Any constant without a case throws RuntimeException, so the
     * caller gets an unchecked exception instead of a default name.
     */
    public static String writeDashboardElementType(DashboardElementType value) {
        switch (value) {
            case FIELD:
                return "Field";
            case ADDITIONAL_TABLE:
                return "AdditionalTable";
            case SERVICE_ADDITIONAL_TABLE:
                return "ServiceAdditionalTable";
            case BINDING:
                return "Binding";
            case MEASURE_COLUMN:
                return "MeasureColumn";
            default:
                throw new RuntimeException("Unidentified string for DashboardElementType");
        }
    }

    /**
     * The default "LabelValue" is produced by no case. Every constant other than NONE, LABEL and
     * VALUE is therefore written "LabelValue".
     */
    public static String writeDashboardChartCenterLabelMode(DashboardChartCenterLabelMode value) {
        switch (value) {
            case NONE:
                return "None";
            case LABEL:
                return "Label";
            case VALUE:
                return "Value";
            default:
                return "LabelValue";
        }
    }

    /**
     * Only three modes have cases. Every other constant, whatever its name, becomes "None".
     */
    public static String writeDashboardChartGridLinesMode(DashboardChartGridLinesMode value) {
        switch (value) {
            case BOTH:
                return "Both";
            case HORIZONTAL:
                return "Horizontal";
            case VERTICAL:
                return "Vertical";
            default:
                return "None";
        }
    }

    /**
     * XAXIS is one word in the constant but is written "XAxis", and YAXIS is written "YAxis". Any
     * other constant is written "None".
     */
    public static String writeDashboardChartAxisTitlesMode(DashboardChartAxisTitlesMode value) {
        switch (value) {
            case BOTH:
                return "Both";
            case XAXIS:
                return "XAxis";
            case YAXIS:
                return "YAxis";
            default:
                return "None";
        }
    }

    /**
     * Six periods, DAY through YEAR, have cases. An unlisted constant throws RuntimeException
     * rather than getting a default.
     */
    public static String writePeriodType(PeriodType value) {
        switch (value) {
            case DAY:
                return "Day";
            case WEEK:
                return "Week";
            case MONTH:
                return "Month";
            case QUARTER:
                return "Quarter";
            case SEMESTER:
                return "Semester";
            case YEAR:
                return "Year";
            default:
                throw new RuntimeException("Unidentified string for PeriodType");
        }
    }

    /**
     * TO_DATE gives "ToDate". As with writePeriodType, any constant without a case throws
     * RuntimeException.
     */
    public static String writePeriodRelation(PeriodRelation value) {
        switch (value) {
            case ALL:
                return "All";
            case PREVIOUS:
                return "Previous";
            case LAST:
                return "Last";
            case TO_DATE:
                return "ToDate";
            case THIS:
                return "This";
            case NEXT:
                return "Next";
            default:
                throw new RuntimeException("Unidentified string for PeriodRelation");
        }
    }

    /**
     * Only BOTTOM has a case, so "Top" can only come from the default branch, for every other
     * constant.
     */
    public static String writeDashboardChartLegendLocation(DashboardChartLegendLocation value) {
        switch (value) {
            case BOTTOM:
                return "Bottom";
            default:
                return "Top";
        }
    }

    /**
     * CENTER and RIGHT have cases. Every other constant is written "Left".
     */
    public static String writeDashboardChartLegendHorizontalAlignment(DashboardChartLegendHorizontalAlignment value) {
        switch (value) {
            case CENTER:
                return "Center";
            case RIGHT:
                return "Right";
            default:
                return "Left";
        }
    }

    /**
     * RULES, SCALES and BARS have cases. Others become "None", a literal that no case returns.
     */
    public static String writeConditionalFormattingStyle(ConditionalFormattingStyle value) {
        switch (value) {
            case RULES:
                return "Rules";
            case SCALES:
                return "Scales";
            case BARS:
                return "Bars";
            default:
                return "None";
        }
    }

    /**
     * Seven operators have cases. Any other constant is written "Equal", a literal that no case
     * returns.
     */
    public static String writeDashboardNumericRuleOperator(DashboardNumericRuleOperator value) {
        switch (value) {
            case NOT_EQUAL:
                return "NotEqual";
            case GREATER_THAN:
                return "GreaterThan";
            case LESS_THAN:
                return "LessThan";
            case GREATER_THAN_OR_EQUAL:
                return "GreaterThanOrEqual";
            case LESS_THAN_OR_EQUAL:
                return "LessThanOrEqual";
            case BETWEEN:
                return "Between";
            case NOT_BETWEEN:
                return "NotBetween";
            default:
                return "Equal";
        }
    }

    /**
     * Some literals drop the suffix, so STRING_VALUE gives "String" and DATE_VALUE gives "Date".
     * Unlisted constants are written "NumberValue".
     */
    public static String writeConditionalFormattingInputType(ConditionalFormattingInputType value) {
        switch (value) {
            case PERCENTAGE:
                return "Percentage";
            case STRING_VALUE:
                return "String";
            case DATE_VALUE:
                return "Date";
            case FIELD:
                return "Field";
            default:
                return "NumberValue";
        }
    }

    /**
     * Seven operators have cases, including EMPTY. Every other constant is written "NotEmpty".
     */
    public static String writeDashboardStringRuleOperator(DashboardStringRuleOperator value) {
        switch (value) {
            case EQUALS:
                return "Equals";
            case NOT_EQUALS:
                return "NotEquals";
            case CONTAINS:
                return "Contains";
            case NOT_CONTAINS:
                return "NotContains";
            case STARTS_WITH:
                return "StartsWith";
            case ENDS_WITH:
                return "EndsWith";
            case EMPTY:
                return "Empty";
            default:
                return "NotEmpty";
        }
    }
}
