/*
 * Builds quick-filter value lists, each entry pairing a raw value with a display label, either
 * from a plain list of values or from the first column of an in-memory table. Both builders
 * collapse null and empty-string values into at most one entry and label each value through
 * getFilterValueLabel, which reads the local-time flag from the field and then formats by value
 * type. Null or empty values get the localized "NullOrEmpty" text, doubles go through
 * formatDecimal, calendars use the context's date formatting, and anything else uses toString.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.Caster;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DateFormattingSpec;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFieldSettings;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.FormattingSpec;
import com.lorvotor.reportplus.datalayer.DataColumn;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.InMemoryDataTable;
import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.Calendar;

public class QuickFilterResultBuilder {

    public static ArrayList<FilterValue> getFilterValues(IDataLayerContext dataLayerContext, Field field, ArrayList values, String language) {
        ArrayList<FilterValue> filterValues = new ArrayList<FilterValue>();

        int valueCount = values.size();

        boolean alreadyHasNullOrEmptyFilterValue = false;

        for (int i = 0; i < valueCount; i++) {
            Object value = values.get(i);

            // Null and empty strings are kept only for STRING1 fields, and only the first one;
            // e.g. [null, "", "a"] gives two entries (null and "a") for a STRING1 field and one
            // ("a") for any other type.
            if (value == null || (value instanceof String && Caster.dynamicCast(value, String.class).equals(""))) {
                if (alreadyHasNullOrEmptyFilterValue || field.getFieldType() != DashboardDataType.STRING1)
                    continue;

                else
                    alreadyHasNullOrEmptyFilterValue = true;
            }

            FilterValue fv = new FilterValue();
            fv.setValue(value);
            fv.setName(getFilterValueLabel(dataLayerContext, field, value, language));

            filterValues.add(fv);
        }

        return filterValues;
    }

    public static ArrayList<FilterValue> getFilterValuesFromData(IDataLayerContext dataLayerContext, Field field, InMemoryDataTable data,
                                                                 String language) {

        boolean alreadyHasNullOrEmptyFilterValue = false;

        ArrayList<FilterValue> filterValues = new ArrayList();
        int rowCount = data.getRowCount();

        // A table with no columns yields an empty list even when it reports rows.
        if (data.getColumnCount() == 0) {
            return filterValues;
        }

        DataColumn column = data.getDataColumn(0);

        for (int r = 0; r < rowCount; r++) {
            Object value = null;

            // Labels take priority over values; if both arrays are null every row reads as null,
            // so any table with rows yields a single null entry.
            if (column.labels != null) {
                value = column.labels[r];
            } else if (column.values != null) {
                value = column.values[r];
            }

            // Unlike getFilterValues, one null-or-empty entry is kept whatever the field type.
            if (value == null || (value instanceof String && Caster.dynamicCast(value, String.class).equals(""))) {
                if (alreadyHasNullOrEmptyFilterValue)
                    continue;

                else
                    alreadyHasNullOrEmptyFilterValue = true;
            }

            FilterValue fv = new FilterValue();
            fv.setValue(value);
            fv.setName(getFilterValueLabel(dataLayerContext, field, value, language));

            filterValues.add(fv);
        }

        return filterValues;
    }

    public static String getFilterValueLabel(IDataLayerContext dataLayerContext, Field field, Object value, String language) {
        // Local-time display is on only when the settings are DateTimeFieldSettings with the flag
        // set; any other or null settings give false.
        boolean tz = field.getSettings() != null && field.getSettings() instanceof DateTimeFieldSettings && ((DateTimeFieldSettings)field.getSettings()).getDisplayInLocalTimeZone();
        return getFilterValueLabel(dataLayerContext, field.getFieldType(), field.getFormatting(), value, tz, language);
    }

    public static String getFilterValueLabel(IDataLayerContext dataLayerContext, DashboardDataType type, FormattingSpec formattingSpec, Object value, boolean displayInLocalTimezone, String language) {

        // This check comes first, so null never reaches the toString fallback below.
        if (value == null || (value instanceof String && Caster.dynamicCast(value, String.class).equals("")))
            return NativeDataLayerLocalizeUtil.localizeToLanguage("NullOrEmpty", language);

        if (value instanceof Double)
            return NativeDataLayerUtility.formatDecimal((Double)value, 0, 2);

        if (value instanceof Calendar) {
            DateFormattingSpec dateFormattingSpec = null;

            // A formatting spec that is not a DateFormattingSpec is dropped and null is passed to
            // formatDate instead.
            if (formattingSpec instanceof DateFormattingSpec)
                dateFormattingSpec = (DateFormattingSpec)formattingSpec;

            return dataLayerContext.getFormatting().formatDate((Calendar)value, type, dateFormattingSpec, displayInLocalTimezone);
        }

        // Any other type, such as a non-empty string, falls back to toString.
        return value.toString();
    }
}
