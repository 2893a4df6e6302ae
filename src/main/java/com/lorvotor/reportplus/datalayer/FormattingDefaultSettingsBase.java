/*
 * Holds the default number and date formats that a new field starts with, plus the lists of format
 * patterns offered in field editors. Apart from the MK format, every default starts as Java's zero
 * value (0, false or null) until a setter runs. The constructor builds the three editor pattern
 * lists once per instance. Typed lookups route a data type and, for dates, an aggregation level to
 * one stored default and wrap it in a new formatting spec. The matching setters write through the
 * same routing, so a value stored for a given type and level is what the spec getters read back
 * for that type and level.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.CPMKFormattingType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberFormattingType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;

import java.util.ArrayList;

public abstract class FormattingDefaultSettingsBase
{
    private int _defaultDecimalPlaces;
    /**
     * Each setter returns the value it just stored and validates nothing, so a negative count or a
     * null symbol passes straight into the number spec built by getDefaultFormattingSpec.
     */
    public int setDefaultDecimalPlaces(int value) { return _defaultDecimalPlaces = value; }
    public int getDefaultDecimalPlaces() { return _defaultDecimalPlaces; }

            
    private boolean _defaultGroupingSeparator;
    public boolean setDefaultGroupingSeparator(boolean value) { return _defaultGroupingSeparator = value; }
    public boolean getDefaultGroupingSeparator() { return _defaultGroupingSeparator; }

            
    private String _defaultCurrencySymbol;
    public String setDefaultCurrencySymbol(String value) { return _defaultCurrencySymbol = value; }
    public String getDefaultCurrencySymbol() { return _defaultCurrencySymbol; }



        /**
         * This is the only default given an initial value here; every other default in this class
         * starts as 0, false or null.
         */
        private CPMKFormattingType _defaultMkFormat = CPMKFormattingType.__DEFAULT;
        public CPMKFormattingType setDefaultMkFormat(CPMKFormattingType value) { return _defaultMkFormat = value; }
        public CPMKFormattingType getDefaultMkFormat() { return _defaultMkFormat; }

                
        /**
         * getDefaultDateFormat(DashboardDataType) reads this for DATE and for every type other
         * than DATE_TIME and TIME.
         */
        private String _defaultDateFormat;
        public String setDefaultDateFormat(String value) { return _defaultDateFormat = value; }
        public String getDefaultDateFormat() { return _defaultDateFormat; }

                
        private String _defaultDateTimeFormat;
        public String setDefaultDateTimeFormat(String value) { return _defaultDateTimeFormat = value; }
        public String getDefaultDateTimeFormat() { return _defaultDateTimeFormat; }

                
        private String _defaultTimeFormat;
        public String setDefaultTimeFormat(String value) { return _defaultTimeFormat = value; }
        public String getDefaultTimeFormat() { return _defaultTimeFormat; }

                
        /**
         * These are the aggregation-level defaults from year to minute; HOUR and MINUTE also have
         * the TimeHour and TimeMinute fields below.
         */
        private String _defaultAggregationYearFormat;
        public String setDefaultAggregationYearFormat(String value) { return _defaultAggregationYearFormat = value; }
        public String getDefaultAggregationYearFormat() { return _defaultAggregationYearFormat; }

                
        private String _defaultAggregationSemesterFormat;
        public String setDefaultAggregationSemesterFormat(String value) { return _defaultAggregationSemesterFormat = value; }
        public String getDefaultAggregationSemesterFormat() { return _defaultAggregationSemesterFormat; }

                
        private String _defaultAggregationQuarterFormat;
        public String setDefaultAggregationQuarterFormat(String value) { return _defaultAggregationQuarterFormat = value; }
        public String getDefaultAggregationQuarterFormat() { return _defaultAggregationQuarterFormat; }

                
        private String _defaultAggregationMonthFormat;
        public String setDefaultAggregationMonthFormat(String value) { return _defaultAggregationMonthFormat = value; }
        public String getDefaultAggregationMonthFormat() { return _defaultAggregationMonthFormat; }

                
        private String _defaultAggregationWeekFormat;
        public String setDefaultAggregationWeekFormat(String value) { return _defaultAggregationWeekFormat = value; }
        public String getDefaultAggregationWeekFormat() { return _defaultAggregationWeekFormat; }

                
        private String _defaultAggregationDayFormat;
        public String setDefaultAggregationDayFormat(String value) { return _defaultAggregationDayFormat = value; }
        public String getDefaultAggregationDayFormat() { return _defaultAggregationDayFormat; }

                
        private String _defaultAggregationHourFormat;
        public String setDefaultAggregationHourFormat(String value) { return _defaultAggregationHourFormat = value; }
        public String getDefaultAggregationHourFormat() { return _defaultAggregationHourFormat; }

                
        private String _defaultAggregationMinuteFormat;
        public String setDefaultAggregationMinuteFormat(String value) { return _defaultAggregationMinuteFormat = value; }
        public String getDefaultAggregationMinuteFormat() { return _defaultAggregationMinuteFormat; }

                
        /**
         * These two are chosen over the plain hour and minute defaults only when the data type is
         * TIME, both when reading and when writing.
         */
        private String _defaultAggregationTimeHourFormat;
        public String setDefaultAggregationTimeHourFormat(String value) { return _defaultAggregationTimeHourFormat = value; }
        public String getDefaultAggregationTimeHourFormat() { return _defaultAggregationTimeHourFormat; }

                
        private String _defaultAggregationTimeMinuteFormat;
        public String setDefaultAggregationTimeMinuteFormat(String value) { return _defaultAggregationTimeMinuteFormat = value; }
        public String getDefaultAggregationTimeMinuteFormat() { return _defaultAggregationTimeMinuteFormat; }



    /**
     * The constructor fills these editor pattern lists. They are protected, so subclasses can
     * reach and change them, and getFieldEditorDefaultDateTimeFormats returns them directly.
     */
    protected ArrayList _timeFormats;
    protected ArrayList _dateFormats;
    protected ArrayList _dateTimeFormats;

    protected FormattingDefaultSettingsBase()
    {
        // This runs before any subclass constructor body, so the three lists already exist when
        // subclass code first uses them.
        initDefaultFormatters();
    }

    private void initDefaultFormatters()
    {
        // These are eight time patterns: three built from HH, then five that combine hh or h with
        // the tt token. The strings are stored as they are; reading tokens such as tt is left to
        // whatever code formats with them.
        _timeFormats = new ArrayList();
                          _timeFormats.add("HH");
                          _timeFormats.add("HH:mm");
                          _timeFormats.add("HH:mm:ss");
                          _timeFormats.add("hh tt");
                          _timeFormats.add("hh:mm tt");
                          _timeFormats.add("hh:mm:ss tt");
                          _timeFormats.add("tt h:mm");
                          _timeFormats.add("tt hh:mm");

        // These are twenty date-only patterns; the last three put quoted literal text between the
        // year, month and day parts.
        _dateFormats = new ArrayList();
                          _dateFormats.add("dd-MMM-yyyy");
                          _dateFormats.add("dd-MMM-yy");
                          _dateFormats.add("dd-MMM");
                          _dateFormats.add("MM/dd/yyyy");
                          _dateFormats.add("MM/dd/yy");
                          _dateFormats.add("dd/MM/yyyy");
                          _dateFormats.add("dd/MM/yy");
                          _dateFormats.add("MMM-dd");
                          _dateFormats.add("MMMM-dd");
                          _dateFormats.add("MMMM dd, yyyy");
                          _dateFormats.add("yyyy/MM/dd");
                          _dateFormats.add("yy/MM/dd");
                          _dateFormats.add("yy/M/d");
                          _dateFormats.add("yyyy/M/d");
                          _dateFormats.add("yyyy-MM-dd");
                          _dateFormats.add("ddd dd");
                          _dateFormats.add("ddd MMM dd");
                          _dateFormats.add("yyyy'\u5E74'M'\u6708'd'\u65E5'");
                          _dateFormats.add("yyyy'\u5E74'MM'\u6708'dd'\u65E5'");
                          _dateFormats.add("yyyy'\u5E74'M'\u6708'd'\u65E5' dddd");


        // These are forty patterns in three blocks. The first block is the date list with one
        // extra date-plus-HH:mm entry placed before the three quoted-literal patterns. The second
        // is eleven date patterns ending in HH:mm:ss or HH:mm. The third is the same eight
        // patterns as _timeFormats, so the DATE_TIME choices cover date-only, date-and-time and
        // time-only display.
        _dateTimeFormats = new ArrayList();
                          _dateTimeFormats.add("dd-MMM-yyyy");
                          _dateTimeFormats.add("dd-MMM-yy");
                          _dateTimeFormats.add("dd-MMM");
                          _dateTimeFormats.add("MM/dd/yyyy");
                          _dateTimeFormats.add("MM/dd/yy");
                          _dateTimeFormats.add("dd/MM/yyyy");
                          _dateTimeFormats.add("dd/MM/yy");
                          _dateTimeFormats.add("MMM-dd");
                          _dateTimeFormats.add("MMMM-dd");
                          _dateTimeFormats.add("MMMM dd, yyyy");
                          _dateTimeFormats.add("yyyy/MM/dd");
                          _dateTimeFormats.add("yy/MM/dd");
                          _dateTimeFormats.add("yy/M/d");
                          _dateTimeFormats.add("yyyy/M/d");
                          _dateTimeFormats.add("yyyy-MM-dd");
                          _dateTimeFormats.add("ddd dd");
                          _dateTimeFormats.add("ddd MMM dd");
                          _dateTimeFormats.add("ddd MMM dd HH:mm");
                          _dateTimeFormats.add("yyyy'\u5E74'M'\u6708'd'\u65E5'");
                          _dateTimeFormats.add("yyyy'\u5E74'MM'\u6708'dd'\u65E5'");
                          _dateTimeFormats.add("yyyy'\u5E74'M'\u6708'd'\u65E5' dddd");

                          _dateTimeFormats.add("dd-MMM-yyyy HH:mm:ss");
                          _dateTimeFormats.add("dd-MMM-yyyy HH:mm");
                          _dateTimeFormats.add("dd-MMM-yy HH:mm:ss");
                          _dateTimeFormats.add("dd-MMM HH:mm:ss");
                          _dateTimeFormats.add("MM/dd/yyyy HH:mm:ss");
                          _dateTimeFormats.add("MM/dd/yy HH:mm:ss");
                          _dateTimeFormats.add("dd/MM/yyyy HH:mm:ss");
                          _dateTimeFormats.add("dd/MM/yy HH:mm:ss");
                          _dateTimeFormats.add("MMM-dd HH:mm:ss");
                          _dateTimeFormats.add("MMMM-dd HH:mm:ss");
                          _dateTimeFormats.add("MMMM dd, yyyy HH:mm:ss");

                          _dateTimeFormats.add("HH");
                          _dateTimeFormats.add("HH:mm");
                          _dateTimeFormats.add("HH:mm:ss");
                          _dateTimeFormats.add("hh tt");
                          _dateTimeFormats.add("hh:mm tt");
                          _dateTimeFormats.add("hh:mm:ss tt");
                          _dateTimeFormats.add("tt h:mm");
                          _dateTimeFormats.add("tt hh:mm");
    }

    public void update()
    {
        /*can be overridden in subclasses*/
    }

    /**
     * DATE and any other non-null type, NUMBER included, fall through to the plain date default; a
     * null type throws NullPointerException from the enum switch.
     */
    public String getDefaultDateFormat(DashboardDataType type)
    {
        switch (type) {
            case DATE_TIME:
                return getDefaultDateTimeFormat();
            case TIME:
                return getDefaultTimeFormat();
            default:
                return getDefaultDateFormat();
        }
    }

    /**
     * HOUR and MINUTE read the time-specific field when the type is TIME and the plain field
     * otherwise: (TIME, HOUR) gives the time-hour default, while (DATE_TIME, HOUR) gives the hour
     * default. A level without a case falls back to the date-time default rather than returning
     * null.
     */
    private String getDefaultDateAggregationFormat(DashboardDataType type, DashboardDateAggregationType aggregation)
    {
        switch (aggregation) {
            case YEAR:
                return getDefaultAggregationYearFormat();
            case SEMESTER:
                return getDefaultAggregationSemesterFormat();
            case QUARTER:
                return getDefaultAggregationQuarterFormat();
            case MONTH:
                return getDefaultAggregationMonthFormat();
            case WEEK:
                return getDefaultAggregationWeekFormat();
            case DAY:
                return getDefaultAggregationDayFormat();
            case HOUR:
                return type == DashboardDataType.TIME ? getDefaultAggregationTimeHourFormat() :
                    getDefaultAggregationHourFormat();
            case MINUTE:
                return type == DashboardDataType.TIME ? getDefaultAggregationTimeMinuteFormat() :
                    getDefaultAggregationMinuteFormat();
            default:
                return getDefaultDateTimeFormat();
        }
    }

    /**
     * Each call builds a new spec. Date-type specs carry only a pattern. The NUMBER spec always
     * has format type NUMBER and copies the decimal places, currency symbol, MK format and
     * grouping flag. Any other type, strings included, yields null, so callers must handle a
     * missing spec.
     */
    public FormattingSpec getDefaultFormattingSpec(DashboardDataType type)
    {
        switch (type)
        {
            case DATE_TIME:
            case TIME:
            case DATE:
                DateFormattingSpec df = new DateFormattingSpec();
                // Passing the type on keeps DATE_TIME and TIME from sharing the plain date
                // default.
                df.setDateFormat(getDefaultDateFormat(type));
                return df;
            case NUMBER:
                NumberFormattingSpec nf = new NumberFormattingSpec();
                nf.setFormatType(DashboardNumberFormattingType.NUMBER);
                nf.setDecimalDigits(getDefaultDecimalPlaces());

                nf.setCurrencySymbol(getDefaultCurrencySymbol());
                nf.setMKFormat(getDefaultMkFormat());
                nf.setShowGroupingSeparator(getDefaultGroupingSeparator());
                return nf;
            default:
                return null;
        }
    }

    /**
     * This uses the same routing as getDefaultDateAggregationFormat, wrapped in a new spec; the
     * pattern is null if the matching setter was never called.
     */
    public DateFormattingSpec getDefaultDateAggregationFormattingSpec(DashboardDataType type, DashboardDateAggregationType aggregation)
    {
        DateFormattingSpec df = new DateFormattingSpec();
        df.setDateFormat(getDefaultDateAggregationFormat(type, aggregation));
        return df;
    }

    /**
     * MONTH, DAY, HOUR and MINUTE ignore both the stored defaults and the data type and get fixed
     * one-part patterns, so (TIME, MINUTE) yields mm, not the time-minute default. YEAR, SEMESTER,
     * QUARTER, WEEK and any other level take the stored default, just as
     * getDefaultDateAggregationFormattingSpec does.
     */
    public DateFormattingSpec getDefaultDateAggregationFormattingSpecForStandardHierarchy(DashboardDataType type, DashboardDateAggregationType aggregation)
    {
        DateFormattingSpec df = new DateFormattingSpec();
        switch (aggregation)
        {
            case MONTH:
                df.setDateFormat("MMM");
                break;
            case DAY:
                df.setDateFormat("dd");
                break;
            case HOUR:
                df.setDateFormat("HH");
                break;
            case MINUTE:
                df.setDateFormat("mm");
                break;
            default:
                df.setDateFormat(getDefaultDateAggregationFormat(type, aggregation));
                break;
        }
        return df;
    }

    /**
     * The spec's runtime class picks the data type. Any DateFormattingSpec maps to DATE, so the
     * plain date default comes back even for a spec used on a date-time field. A null spec or any
     * other spec class maps to STRING1, which getDefaultFormattingSpec turns into null.
     */
    public FormattingSpec getDefaultsForFormattingSpec(FormattingSpec spec)
    {
        DashboardDataType type = DashboardDataType.STRING1;
        if (spec != null)
        {
            if (spec instanceof DateFormattingSpec)
                type = DashboardDataType.DATE;
            else if (spec instanceof NumberFormattingSpec)
                type = DashboardDataType.NUMBER;
        }
        return getDefaultFormattingSpec(type);
    }

    /**
     * Returns the instance's own lists, not copies. Non-date types fail the assertion.
     */
    public ArrayList getFieldEditorDefaultDateTimeFormats(DashboardDataType type)
    {
        switch (type) {
            case DATE_TIME:
                return _dateTimeFormats;
            case TIME:
                return _timeFormats;
            case DATE:
                return _dateFormats;
            default:
                // If the assertion returns instead of throwing, the caller receives null.
                NativeDataLayerUtility.assertTrue(false, "GetFieldEditorDefaultDateTimeFormats works only with Date kind of field types.");
                return null;
        }
    }

    /**
     * Unlike the lists above, this one is built new on each call, so callers may change it freely.
     * A level without a case leaves it empty rather than null.
     */
    public ArrayList getFieldEditorDefaultAggregatedDateFormats(DashboardDataType type, DashboardDateAggregationType aggregation)
    {
        ArrayList list = new ArrayList();

        switch (aggregation)
        {
            case YEAR:
                list.add("yyyy");
                list.add("yy");
                break;
            // The semester and quarter choices each offer a four-digit-year form, a two-digit-year
            // form and a period-only form. The WW and QQ tokens are kept as plain strings for the
            // consumer to interpret.
            case SEMESTER:
                list.add("yyyy-WW");
                list.add("yy-WW");
                list.add("WW");
                break;
            case QUARTER:
                list.add("yyyy-QQ");
                list.add("yy-QQ");
                list.add("QQ");
                break;
            // These are ten month choices; the last two use quoted literal text.
            case MONTH:
                list.add("MMM-yyyy");
                list.add("MMM-yy");
                list.add("MM-yyyy");
                list.add("MM-yy");
                list.add("M-yy");
                list.add("MMM");
                list.add("MM");
                list.add("M");

                list.add("yyyy'\u5E74'M'\u6708'");
                list.add("yyyy'\u5E74'MM'\u6708'");
                break;
            // WEEK has no entries of its own and falls through to DAY, so both levels offer the
            // same fifteen patterns.
            case WEEK:
            case DAY:
                list.add("dd-MMM-yyyy");
                list.add("yyyy-MM-dd");
                list.add("MM/dd/yyyy");
                list.add("MM/dd/yy");
                list.add("dd/MM/yyyy");
                list.add("dd/MM/yy");
                list.add("dd-MMM");
                list.add("MMM-dd");
                list.add("ddd MMM dd");
                list.add("ddd dd");
                list.add("MM-dd");
                list.add("dd-MM");

                list.add("yyyy'\u5E74'M'\u6708'd'\u65E5'");
                list.add("yyyy'\u5E74'MM'\u6708'dd'\u65E5'");
                list.add("yyyy'\u5E74'M'\u6708'd'\u65E5' dddd");
                break;
            case HOUR:
                // TIME fields get six hour-only patterns. Other types get sixteen: eight date
                // patterns each followed by HH:00, then the same eight dates followed by HH.
                if (type == DashboardDataType.TIME)
                {
                    list.add("HH:00");
                    list.add("HH");
                    list.add("hh:00 tt");
                    list.add("hh tt");
                    list.add("tt hh:00");
                    list.add("tt hh");
                }
                else
                {
                    list.add("dd-MMM-yyyy HH:00");
                    list.add("dd-MMM-yy HH:00");
                    list.add("dd-MMM HH:00");
                    list.add("MM/dd/yyyy HH:00");
                    list.add("MM/dd/yy HH:00");
                    list.add("MMM-dd HH:00");
                    list.add("MMMM-dd HH:00");
                    list.add("MMMM dd, yyyy HH:00");

                    list.add("dd-MMM-yyyy HH");
                    list.add("dd-MMM-yy HH");
                    list.add("dd-MMM HH");
                    list.add("MM/dd/yyyy HH");
                    list.add("MM/dd/yy HH");
                    list.add("MMM-dd HH");
                    list.add("MMMM-dd HH");
                    list.add("MMMM dd, yyyy HH");
                }
                break;
            case MINUTE:
                // Minutes use the same split: three time-only patterns for TIME, and otherwise the
                // same eight date prefixes followed by HH:mm.
                if (type == DashboardDataType.TIME)
                {
                    list.add("HH:mm");
                    list.add("hh:mm tt");
                    list.add("tt hh:mm");
                }
                else
                {
                    list.add("dd-MMM-yyyy HH:mm");
                    list.add("dd-MMM-yy HH:mm");
                    list.add("dd-MMM HH:mm");
                    list.add("MM/dd/yyyy HH:mm");
                    list.add("MM/dd/yy HH:mm");
                    list.add("MMM-dd HH:mm");
                    list.add("MMMM-dd HH:mm");
                    list.add("MMMM dd, yyyy HH:mm");
                }
                break;

        }
        return list;
    }

    /**
     * This routes writes the same way getDefaultDateFormat(DashboardDataType) routes reads, except
     * that only DATE reaches the plain date default. NUMBER or any other type is silently ignored
     * here, although the getter answers those types with the date default.
     */
    public void setDefaultDateFormat(DashboardDataType dataType, String val)
    {
        switch (dataType)
        {
            case DATE_TIME:
                setDefaultDateTimeFormat(val);
                break;
            case TIME:
                setDefaultTimeFormat(val);
                break;
            case DATE:
                setDefaultDateFormat(val);
                break;
        }
    }

    /**
     * This mirrors getDefaultDateAggregationFormat. For example, (TIME, HOUR, "HH") stores into
     * the time-hour field; afterwards getDefaultDateAggregationFormattingSpec(TIME, HOUR) returns
     * HH, while (DATE_TIME, HOUR) still returns the unchanged hour default. A level without a case
     * stores nothing, and its getter falls back to the date-time default.
     */
    public void setDefaultDateAggregationFormat(DashboardDataType dataType, DashboardDateAggregationType dateAggregation, String val)
    {
        switch (dateAggregation)
        {
            case YEAR:
                setDefaultAggregationYearFormat(val);
                break;
            case SEMESTER:
                setDefaultAggregationSemesterFormat(val);
                break;
            case QUARTER:
                setDefaultAggregationQuarterFormat(val);
                break;
            case WEEK:
                setDefaultAggregationWeekFormat(val);
                break;
            case MONTH:
                setDefaultAggregationMonthFormat(val);
                break;
            case DAY:
                setDefaultAggregationDayFormat(val);
                break;
            case HOUR:
                if (dataType == DashboardDataType.TIME)
                    setDefaultAggregationTimeHourFormat(val);
                else
                    setDefaultAggregationHourFormat(val);
                break;
            case MINUTE:
                if (dataType == DashboardDataType.TIME)
                    setDefaultAggregationTimeMinuteFormat(val);
                else
                    setDefaultAggregationMinuteFormat(val);
                break;
        }
    }
    /**
     * This is an empty hook like update(); the base class holds nothing that needs releasing.
     */
    public void unload(){

    }
}
