/*
 * Turns the dashboard filters on a list of fields into one Google Ads query condition string.
 * processFilters walks the fields, sends each active filter to a builder for its filter type
 * (empty values, selected values or rule), keeps the conditions that come back non-null and joins
 * them with AND into _filterValue. Callers read that result through getFilterValue after
 * processFilters has run, and each run replaces the last result. Values are written by a
 * GoogleAdsValueSerializer. Date ranges come from FilterUtility, using the two contexts given to
 * the constructor.
 */
package com.lorvotor.reportplus.datalayer.providers.googleads;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;

import java.util.ArrayList;
import java.util.Calendar;

public class GoogleAdsFilterBuilder {

    // region Fields

    private IDataLayerContext _dataLayerContext;
    /**
     * The two contexts are used only when a date filter is processed, as arguments to
     * FilterUtility.computeDateTimeRange.
     */
    private RequestContext _requestContext;
    private GoogleAdsValueSerializer _valueSerializer;
    /**
     * Holds the result of the last processFilters call. It stays null until the first call, and is
     * null again when filters is null or no field yields a condition.
     */
    private String _filterValue;

    // endregion

    // region Constructors

    public GoogleAdsFilterBuilder(IDataLayerContext dataLayerContext, RequestContext requestContext) {

        _dataLayerContext = dataLayerContext;
        _requestContext = requestContext;
        _valueSerializer = new GoogleAdsValueSerializer();
    }

    // endregion

    // region Methods

    public String getFilterValue() {
        return _filterValue;
    }

    // Builds the filter expression: one condition per filtered field, joined with AND.
    public void processFilters(ArrayList<Field> filters, DataLayerErrorBlock errorHandler) {

        // Reset first, so a call that yields no conditions does not leave the previous call's
        // expression in place.
        _filterValue = null;
        if (filters == null) {
            return;
        }

        ArrayList filterRules = new ArrayList();
        for (Field field : filters) {
            String filterRule = null;
            Filter filter = field.getFilter();
            // A field with no filter, or with ALL_VALUES, adds nothing. So two fields, one
            // ALL_VALUES and one EQUALS string rule, give a single condition with no AND.
            if (filter != null
                    && filter.getFilterType() != DashboardFilterEnumType.ALL_VALUES) {
                // Column name
                String fieldIdentifier = field.getFieldName();
                // The Google Ads data type is read here for the empty-values case.
                // processFilterRule reads it again for string filters.
                String googleAdsFieldDataType = (String)field.getProperties().getObjectValue(GoogleAdsField.dataTypeProperty);
                if (filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES) {
                    filterRule = processEmptyValuesRule(fieldIdentifier, field.getFieldType(), googleAdsFieldDataType);
                } else if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null) {
                    filterRule = processSelectedValuesRule(filter.getSelectedValues(), fieldIdentifier, field.getFieldType(), errorHandler);
                } else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE) {
                    filterRule = processFilterRule(field, filter, fieldIdentifier, field.getFieldType());
                }

                // A builder returns null when its filter yields no usable condition, and that
                // field is then left out of the join.
                if (filterRule != null) {
                    filterRules.add(filterRule);
                }
            }
        }

        // When no condition was produced, _filterValue stays null rather than becoming an empty
        // string.
        if (filterRules.size() > 0) {
            _filterValue = appendConditions(filterRules, " AND ");
        }
    }

    /**
     * Joins the terms in list order, with the separator only between them. For example, [a, b, c]
     * with " AND " gives "a AND b AND c", a single term comes back unchanged, and an empty list
     * gives whatever getStringFromBuilder returns for an empty builder.
     */
    private String appendConditions(ArrayList conditions, String separator) {

        StringBuilder rule = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            String term = (String)conditions.get(i);
            if (i > 0) {
                rule.append(separator);
            }
            rule.append(term);
        }
        return NativeDataLayerUtility.getStringFromBuilder(rule);
    }


    private String processEmptyValuesRule(String fieldIdentifier, DashboardDataType fieldType, String googleAdsFieldDataType) {

        // For STRING1 fields the Google Ads data type decides the check, while every other
        // dashboard type gets only a null check. For example, a plain text field "name" gives
        // "name IS NOT NULL AND name != ''".
        if (fieldType == DashboardDataType.STRING1) {
            if (googleAdsFieldDataType.equals(GoogleAdsField.dataType_ENUM) ||
                    googleAdsFieldDataType.equals(GoogleAdsField.dataType_DATE)) {
                // enum and date fields get no empty-value condition
                return null;
            } else if (googleAdsFieldDataType.equals(GoogleAdsField.dataType_RESOURCE_NAME)) {
                // resource names are only checked for null
                return fieldIdentifier + " IS NOT NULL";
            }
            return fieldIdentifier + " IS NOT NULL AND " + fieldIdentifier + " != ''";
        }

        return fieldIdentifier + " IS NOT NULL";
    }

    private String processSelectedValuesRule(ArrayList<FilterValue> selectedValues, String fieldIdentifier, DashboardDataType fieldType, DataLayerErrorBlock errorHandler) {

        // field IN (value1, value2, ...)
        StringBuilder rule = new StringBuilder();
        rule.append(fieldIdentifier);
        rule.append(" IN (");
        // hasValue records whether any value serialized. Values for which the serializer returns
        // null are skipped, so the values a, x and b, where x fails, give "field IN (a', b')",
        // with a' and b' as the serialized forms.
        boolean hasValue = false;
        for (int i = 0; i < selectedValues.size(); i++) {
            FilterValue filterValue = selectedValues.get(i);
            String serializedValue = _valueSerializer.serializeValue(filterValue.getValue(), fieldType, errorHandler);
            if (serializedValue != null) {
                if (hasValue) {
                    rule.append(", ");
                }
                rule.append(serializedValue);
                hasValue = true;
            }
        }
        // If every value failed to serialize, the whole condition is dropped instead of producing
        // an empty "IN ()".
        if (!hasValue) {
            return null;
        }
        rule.append(")");
        return NativeDataLayerUtility.getStringFromBuilder(rule);
    }



    private String processFilterRule(Field field, Filter filter, String fieldIdentifier, DashboardDataType fieldType) {

        String filterRule = null;
        // The filter class must match the field's dashboard type. A mismatch, such as a
        // NumberFilter on a STRING1 field, falls through and returns null, so the field adds
        // nothing.
        if ((Object)filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER) {
            filterRule = processNumericFilter((NumberFilter)(Object)filter, fieldIdentifier);
        } else if (filter instanceof StringFilter && fieldType == DashboardDataType.STRING1) {
            String googleAdsFieldDataType = (String)field.getProperties().getObjectValue(GoogleAdsField.dataTypeProperty);
            filterRule = processStringFilter((StringFilter)filter, fieldIdentifier, googleAdsFieldDataType);
        } else if ((Object)filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME)) {
            filterRule = processDateFilter(field, (DateTimeFilter)(Object)filter, fieldIdentifier);
        }

        return filterRule;
    }

    private String processNumericFilter(NumberFilter filter, String fieldIdentifier) {

        // Only these four comparison rules produce a condition. Any other number rule type returns
        // null.
        switch (filter.getRuleType()) {
            case BELOW_VALUE:
            case BELOW_EQUALS_VALUE:
            case ABOVE_VALUE:
            case ABOVE_EQUALS_VALUE:
                return createNumberRuleTypeCondition(fieldIdentifier, filter.getRuleType(), filter.getValue());
        }
        return null;
    }

    private String createNumberRuleTypeCondition(String fieldIdentifier, DashboardNumberRuleType ruleType, Number value) {

        String condition = null;
        // A null number gives no condition. For example, ABOVE_EQUALS_VALUE with 10 gives "field
        // >= " followed by the serializer's form of 10.
        if (!NativeDataLayerUtility.isNullDouble(value)) {
            String op = getOperandForNumberRuleType(ruleType);
            String formattedValue = getFormatedDouble(value);
            condition = fieldIdentifier + " " + op + " " + formattedValue;
        }
        return condition;
    }

    private String getOperandForNumberRuleType(DashboardNumberRuleType ruleType) {
        switch (ruleType) {
            case BELOW_VALUE:
                return "<";
            case BELOW_EQUALS_VALUE:
                return "<=";
            case ABOVE_VALUE:
                return ">";
            case ABOVE_EQUALS_VALUE:
                return ">=";
        }

        return null;
    }

    private String getFormatedDouble(Number value) {
        return _valueSerializer.serializeDoubleValue(NativeDataLayerUtility.unwrapDouble(value));
    }

    // REGEXP_MATCH will automatically match from the beginning of the string to the end.
    private String processStringFilter(StringFilter filter, String fieldIdentifier, String googleAdsFieldDataType) {

        if (filter.getValue() == null) {
            return null;
        }

        String result = null;

        // Enum and resource name fields support only EQUALS and NOT_EQUALS. Other string rules
        // leave result null.
        if (googleAdsFieldDataType.equals(GoogleAdsField.dataType_ENUM) ||
                googleAdsFieldDataType.equals(GoogleAdsField.dataType_RESOURCE_NAME)) {
            // exact match for enum and resource name fields
            String literalValue = escapeStringLiteral(filter.getValue());
            if (filter.getRuleType() == DashboardStringRuleType.EQUALS) {
                result = fieldIdentifier + " = '" + literalValue + "'";
            } else if (filter.getRuleType() == DashboardStringRuleType.NOT_EQUALS) {
                result = fieldIdentifier + " != '" + literalValue + "'";
            }
        } else {
            // The value is wrapped in a pattern that starts with (?i), so matching ignores case.
            // Leading and trailing ".*" widen the match for contains, starts-with and ends-with.
            // For example, CONTAINS "ab" gives "field REGEXP_MATCH '(?i).*ab.*'".
            String escapedValue = escapeStringLiteral(escapeForRegexp(filter.getValue()));
            // Rule types not listed here leave result null.
            switch (filter.getRuleType()) {
                case EQUALS:
                    result = fieldIdentifier + " REGEXP_MATCH '(?i)" + escapedValue + "'";
                    break;
                case NOT_EQUALS:
                    result = fieldIdentifier + " NOT REGEXP_MATCH '(?i)" + escapedValue + "'";
                    break;
                case CONTAINS:
                    result = fieldIdentifier + " REGEXP_MATCH '(?i).*" + escapedValue + ".*'";
                    break;
                case NOT_CONTAINS:
                    result = fieldIdentifier + " NOT REGEXP_MATCH '(?i).*" + escapedValue + ".*'";
                    break;
                case STARTS_WITH:
                    result = fieldIdentifier + " REGEXP_MATCH '(?i)" + escapedValue + ".*'";
                    break;
                case ENDS_WITH:
                    result = fieldIdentifier + " REGEXP_MATCH '(?i).*" + escapedValue + "'";
                    break;
            }
        }

        return result;
    }

    private String escapeForRegexp(String value) {
        return value;
    }

    // Escapes backslashes and quotes so the value stays inside a quoted string literal.
    private String escapeStringLiteral(String value) {
        // Each backslash, single quote or double quote gets a backslash in front. For example,
        // O'Brien becomes O\'Brien, and a lone backslash becomes two.
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                builder.append('\\');
            }
            builder.append(c);
        }
        return builder.toString();
    }

    private String processDateFilter(Field field, DateTimeFilter filter, String fieldIdentifier) {

        // A null range means this filter puts no limit on the field.
        DateRange range = FilterUtility.computeDateTimeRange(field, filter, _dataLayerContext, _requestContext);
        if (range == null) {
            return null;
        }

        Calendar from = range.getFrom();
        Calendar to = range.getTo();
        // The same local-time-zone flag is passed to the serializer for both bounds.
        boolean localTimeZone = FilterUtility.computeDisplayInLocalTimeZone(field);

        String result = null;
        String fromQuery = null;
        String toQuery = null;
        // The lower bound is inclusive and the upper bound exclusive, so a range from day D to day
        // D+1 keeps only day D.
        if (!NativeNullableUtility.isNullDateTime(from)) {
            fromQuery = fieldIdentifier + " >= " + serializeDateToDateType(NativeNullableUtility.unwrapDateTime(from), localTimeZone);
        }

        if (!NativeNullableUtility.isNullDateTime(to)) {
            toQuery = fieldIdentifier + " < " + serializeDateToDateType(NativeNullableUtility.unwrapDateTime(to), localTimeZone);
        }

        // Either bound may be missing. With both present they are joined with AND, with one
        // present only that bound is used, and with neither the result is null.
        if (fromQuery != null && toQuery != null) {
            result = fromQuery + " AND " + toQuery;
        } else if (fromQuery != null) {
            result = fromQuery;
        } else if (toQuery != null) {
            result = toQuery;
        }

        return result;
    }

    private String serializeDateToDateType(Calendar value, boolean localTimeZone) {
        return _valueSerializer.serializeDateValue(value, localTimeZone);
    }

    // endregion
}
