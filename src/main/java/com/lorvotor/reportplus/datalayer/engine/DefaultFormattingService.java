/*
 * Turns dates, numbers and fiscal periods into display strings, reusing one formatter per distinct
 * pattern and locale. The date methods choose a pattern from the spec or from a default for the
 * data type, pass it through DashboardModelUtils.processSpecialDateFormatting, and format it with
 * a cached SimpleDateFormat pinned to the zero-offset zone; local time instead uses a fresh
 * formatter in the JVM default zone. formatNumber takes a cached DecimalFormat, may scale the
 * value and add a unit suffix, then adds a currency symbol or a percent sign. Both caches are
 * per-instance maps locked on the map itself, and each cached formatter is also locked while it
 * formats because these JDK formatters are not thread-safe.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.CPMKFormattingType;
import com.lorvotor.controls.CPMKFormattingUtils;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardDateAggregationType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberFormattingType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.engine.expressions.NativeExprUtility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.LocaleUtils;

public class DefaultFormattingService extends com.lorvotor.reportplus.datalayer.engine.BaseFormattingService {
    
    /**
     * Shared by all instances; every cached date formatter gets this zone, so cached output does
     * not depend on the JVM default zone.
     */
    private static TimeZone utcTimeZone = NativeDateUtility.getZeroOffsetTimeZone();
    /**
     * Maps a pattern, or a pattern plus locale, to its formatter; filled only inside
     * ensureFormatter while holding this map's lock, and entries are never removed.
     */
    private Map<String, SimpleDateFormat> dateFormatters = new HashMap<>();
    
    /**
     * Keyed by grouping, decimal digits, negative format and locale; written only by
     * ensureNumberFormatter under this map's lock.
     */
    private final Map<String, DecimalFormat> decimalFormatters = new HashMap<>();

//region DateFormatting related functionality
    @Override
    public String formatAggregatedDate(Calendar value, DashboardDataType dataType, DashboardDateAggregationType dateAggregationType, DateFormattingSpec formatting) {
        // A missing spec and a spec with no pattern both fall back to the default for this type
        // and aggregation.
        String dateFormat = formatting == null ? null : formatting.getDateFormat();

        if (dateFormat == null)
            dateFormat = getDefaultDateAggregationFormat(dataType, dateAggregationType);

        // Runs after the default is chosen, so default patterns get the same special handling; it
        // also receives the value, so the pattern can differ from one date to the next.
        dateFormat = DashboardModelUtils.processSpecialDateFormatting(dateFormat, value);
        // Uses the cached UTC formatter; the private overload returns null instead of throwing
        // when formatting fails.
        return formatDate(value, dateFormat, formatting != null ? formatting.getLocale() : null);
    }
    
    @Override
    public String formatDate(Calendar value, DashboardDataType dataType, DateFormattingSpec formatting, boolean useLocalTimeZone) {
        String dateFormat = formatting == null ? getDefaultDateFormatForType(dataType) : formatting.getDateFormat();
        // Covers a spec that exists but has no pattern of its own.
        if (dateFormat == null)
            dateFormat = getDefaultDateFormatForType(dataType);

        dateFormat = DashboardModelUtils.processSpecialDateFormatting(dateFormat, value);
        // Cached formatters are fixed to UTC, so local time gets a new formatter on each call; it
        // is never shared, so it needs no lock.
        if (useLocalTimeZone) {
            SimpleDateFormat localFormatter = new SimpleDateFormat(NativeDateUtility.convertFormatString(dateFormat), createLocale(formatting != null ? formatting.getLocale() : null));
            localFormatter.setTimeZone(TimeZone.getDefault());
            return localFormatter.format(value.getTime());
        }
        return formatDate(value, dateFormat, formatting != null ? formatting.getLocale() : null);
    }


//endregion

//region NumberFormatting related functionality
    @Override
    public String formatNumber(double value, com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec formatting, boolean ignoreMkFormatting) {
        // The cast requires the base class's default spec for NUMBER to be a NumberFormattingSpec.
        if (formatting == null) {
            formatting = (com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec) getDefaultFormattingSpec(DashboardDataType.NUMBER);
        }

        DashboardNumberFormattingType formatType = formatting.getFormatType();
        // Scaling happens before formatting, so 0.256 with one decimal digit becomes "25.6" and
        // then "25.6%".
        if (formatType == DashboardNumberFormattingType.PERCENT) {
            value *= 100;
        }

        String formattedValue;
        DecimalFormat numberFormatter = ensureNumberFormatter(formatting);
        // The same DecimalFormat can be returned to many threads by the cache, so the call holds
        // its lock.
        synchronized (numberFormatter) {
            // Unit scaling is skipped when the caller asks for that or the spec's MK format is
            // NONE; otherwise the value is passed as both the value and the max value.
            if (ignoreMkFormatting || formatting.getMKFormat() == CPMKFormattingType.NONE) {
                formattedValue = numberFormatter.format(value);
            } else {
                formattedValue = getUnitsFormattedValue(value, numberFormatter, value, formatting.getMKFormat(), formatting.getLocale());
            }
        }
        
        // The symbol goes in front of the whole string, so with parenthesis negatives -1234.5 at
        // two digits in a US locale becomes "$(1,234.50)"; a spec with no symbol gets "$".
        if (formatType == DashboardNumberFormattingType.CURRENCY) {
            String currencySymbol = formatting.getCurrencySymbol();
            if (currencySymbol == null) {
                currencySymbol = "$";
            }
            formattedValue = currencySymbol + formattedValue;
        } else if (formatType == DashboardNumberFormattingType.PERCENT) {
            formattedValue += "%";
        }
        return formattedValue;
    }

//endregion

//region FiscalDateFormatting

    @Override
    public String formatFiscalYear(int year) {
        return NativeExprUtility.formatFiscalYearResult(year);
    }

    @Override
    public String formatFiscalQuarter(int year, int quarter) {
            return NativeExprUtility.formatFiscalQuarterResult(year, quarter);
    }

    @Override
    public String formatFiscalSemester(int year, int semester) {
            return NativeExprUtility.formatFiscalSemesterResult(year, semester);
    }

//endregion

//region Number formatting
    public static String getUnitsFormattedValue(double value, DecimalFormat formatter,
                                                double maxValue, CPMKFormattingType mkFormat, String locale) {

        // The suffix is localized from the format type alone, so every non-zero cell of a column
        // gets the same suffix; zero gets no suffix and is not scaled.
        String suffix = value == 0 ? null : CPMKFormattingUtils.localizeCPMKFormattingType(mkFormat, locale);

        // we want to have a fixed suffix for the whole column
        // if we use the current value to localize the suffix calling CPMKFormattingUtils.localizeCPMKValue(value, mkFormat, formatter)
        // the suffix may be different for different cells

        if (suffix != null) {
            // The value is scaled before formatting, so the spec's fraction digits apply to the
            // scaled number.
            value = CPMKFormattingUtils.mkValue(value, mkFormat);
            String formattedValue = formatter.format(value);
            return formattedValue + suffix;
        } else {
            return formatter.format(value);
        }
    }

    // endregion
    
    private DecimalFormat ensureNumberFormatter(com.lorvotor.reportplus.dashboardmodel.NumberFormattingSpec formatting) {
        String locale = formatting.getLocale();
        // The string forms of the four settings are joined with no separator; a null locale
        // becomes the text "null".
        String key = "" + formatting.getShowGroupingSeparator() + formatting.getDecimalDigits() +
                formatting.getNegativeFormat() + locale;
        // Checking and inserting under one lock ensures that each key gets exactly one formatter,
        // even when several threads ask at once.
        synchronized (decimalFormatters) {
            DecimalFormat numberFormatter = decimalFormatters.get(key);
            if (numberFormatter == null) {
                Locale localeObj;
                // A null locale means US; createLocale also falls back to US when it cannot parse
                // the string.
                if (locale != null) {
                    localeObj = createLocale(locale);
                } else {
                    localeObj = Locale.US;
                }
                numberFormatter = (DecimalFormat) DecimalFormat.getNumberInstance(localeObj);
                numberFormatter.setGroupingUsed(formatting.getShowGroupingSeparator());
                // Minimum and maximum are equal, so the output always has exactly that many
                // fraction digits, padded with zeros.
                numberFormatter.setMaximumFractionDigits(formatting.getDecimalDigits());
                numberFormatter.setMinimumFractionDigits(formatting.getDecimalDigits());
                // HALF_UP rounds exact halves away from zero: with no fraction digits 2.5 gives
                // "3", where the default HALF_EVEN would give "2".
                numberFormatter.setRoundingMode(RoundingMode.HALF_UP);
                // EMPTY drops the sign, so -5 prints as "5"; PARENTHESIS prints "(5)"; every other
                // value prints "-5".
                switch (formatting.getNegativeFormat()) {
                    case EMPTY:
                        numberFormatter.setNegativePrefix("");
                        numberFormatter.setNegativeSuffix("");
                        break;
                    case PARENTHESIS:
                        numberFormatter.setNegativePrefix("(");
                        numberFormatter.setNegativeSuffix(")");
                        break;
                    default:
                        numberFormatter.setNegativeSuffix("");
                        numberFormatter.setNegativePrefix("-");
                        break;
                }
                decimalFormatters.put(key, numberFormatter);
            }

            return numberFormatter;
        }
    }

    /**
     * Converts a tag such as "en-US" to "en_US" for LocaleUtils; null or an unparseable string
     * gives Locale.US, and a parse failure is logged at debug level.
     */
    private static Locale createLocale(String locale) {
        if (locale != null) {
            try {
                return LocaleUtils.toLocale(locale.replace("-", "_"));
            } catch (IllegalArgumentException ex) {
                LoggerFactory.getInstance().getLogger().debug("Failed to createLocale {}, cause: {}", locale, ex);
            }
        }
        return Locale.US;
    }

    /**
     * Logs and returns null on any exception, so callers of the date methods can receive null.
     */
    private String formatDate(Calendar value, String dateFormat, String locale) {
        SimpleDateFormat formatter = ensureFormatter(dateFormat, locale);
        synchronized (formatter) {
            try {
                return formatter.format(value.getTime());
            } catch (Exception exc) {
                NativeDataLayerUtility.logMessage("Failed to format aggregated date: " + exc);
                return null;
            }
        }
    }
    
    private SimpleDateFormat ensureFormatter(String dateFormat, String locale) {
        synchronized (dateFormatters) {
            // Without a locale the key is the pattern alone; otherwise each "&" in the pattern is
            // doubled and "&" plus the locale is appended, so pattern "a&b" with locale "x" gives
            // "a&&b&x".
            String key = locale == null ? dateFormat : dateFormat.replace("&", "&&") + "&" + locale;
            SimpleDateFormat formatter = dateFormatters.get(key);
            // Converts the model's pattern notation into one SimpleDateFormat accepts; the cache
            // key uses the pattern as given.
            String convertedDateFormat = NativeDateUtility.convertFormatString(dateFormat);
            if (formatter == null) {
                formatter = new SimpleDateFormat(convertedDateFormat, createLocale(locale));
                formatter.setTimeZone(utcTimeZone);
                dateFormatters.put(key, formatter);
            }

            return formatter;
        }
    }
}
