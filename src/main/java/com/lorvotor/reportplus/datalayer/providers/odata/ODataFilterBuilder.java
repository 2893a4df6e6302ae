/*
 * Turns dashboard field filters into one OData $filter expression. processFilters is the entry
 * point. It sends each field to a builder by filter kind: empty values, selected values, or a
 * rule. Rules are further split by data type into number, string, date and time. The non-null
 * pieces are joined with " and ", and the result is stored for getFilterValue. Literal formatting
 * goes through the ODataValueSerializer supplied by the subclass. Subclasses also supply the
 * contains-style string operators through the protected processStringFilter override. Date ranges
 * come from FilterUtility using the data-layer and request contexts held here.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardNumberRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.DashboardTimeRuleType;
import com.lorvotor.reportplus.dashboardmodel.DateRange;
import com.lorvotor.reportplus.dashboardmodel.DateTimeFilter;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.NumberFilter;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.dashboardmodel.TimeFilter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.engine.FilterUtility;
import com.lorvotor.reportplus.datalayer.engine.NativeDateFilterUtility;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class ODataFilterBuilder
    {
        private IDataLayerContext _dataLayerContext;
        private RequestContext _requestContext;
        private ODataValueSerializer _valueSerializer;
        /**
         * Result of the last processFilters call; null means no condition was produced.
         */
        private String _filterValue;
        
        public ODataFilterBuilder(IDataLayerContext dataLayerContext, RequestContext requestContext, ODataValueSerializer valueSerializer)
        {
            _dataLayerContext = dataLayerContext;
            _requestContext = requestContext;
            _valueSerializer = valueSerializer;
            _filterValue = null;
        }
        
        public String getFilterValue()
        {
            return _filterValue;
        }
        
        /**
         * Resets the result first, so a call with null, empty or all-ALL_VALUES input leaves
         * getFilterValue returning null rather than an older expression. Example: a
         * selected-values filter on Id and a rule on Name give "(Id eq a or Id eq b) and
         * tolower(Name) eq 'x'", where a and b stand for the serialized values.
         */
        public void processFilters(ArrayList<Field> filters, DataLayerErrorBlock errorHandler)
        {
            _filterValue = null;
            if (filters == null) return;
            
            ArrayList filterRules = new ArrayList();
            
            for (Field field : filters)
            {
                String filterRule = null;
                Filter filter = field.getFilter();
                if (filter != null)
                {
                    // ALL_VALUES adds no restriction, and a SELECTED_VALUES filter with a null
                    // list also yields nothing.
                    if (filter.getFilterType() != DashboardFilterEnumType.ALL_VALUES)
                    {
                        String fieldPath = getFieldPath(field.getFieldName());
                        if (filter.getFilterType() == DashboardFilterEnumType.FILTER_EMPTY_VALUES)
                        {
                            filterRule = processEmptyValuesRule(fieldPath, field.getFieldType());
                        }
                        else if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null)
                        {
                            filterRule = processSelectedValuesRule(filter.getSelectedValues(), fieldPath, field.getFieldType(), errorHandler);
                        }
                        else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
                        {
                            filterRule = processFilterRule(field, filter, fieldPath, field.getFieldType());
                        }
                    }
                    
                    if (filterRule != null)
                    {
                        filterRules.add(filterRule);
                    }
                }
            }
            
            if (filterRules.size() > 0)
            {
                _filterValue = appendConditions(filterRules, " and ");
            }
        }
        
        /**
         * Turns a dotted field name into an OData property path, for example "Customer.Name"
         * becomes "Customer/Name".
         */
        private static String getFieldPath(String fieldName)
        {
            return fieldName.replace(".", "/");
        }
        
        /**
         * Joins the terms with the separator between them only. One term comes back unchanged, and
         * an empty list gives whatever the utility returns for an empty builder.
         */
        private static String appendConditions(ArrayList conditions, String separator)
        {
            StringBuilder rule = new StringBuilder();
            
            for (int i = 0; i < conditions.size(); i++)
            {
                String term = (String)conditions.get(i);
                if (i >0)
                {
                    rule.append(separator);
                }
                rule.append(term);
            }
            
            return NativeDataLayerUtility.getStringFromBuilder(rule);
        }
        
        /**
         * For STRING1 fields the rule excludes both null and the empty string, for example "Name
         * ne null and Name ne ''"; for every other type only null is excluded.
         */
        private static String processEmptyValuesRule(String fieldIdentifier, DashboardDataType fieldType)
        {    
            if (fieldType == DashboardDataType.STRING1)
            {
                return fieldIdentifier + " ne null and " + fieldIdentifier + " ne ''";
            }
            else 
            {
                return fieldIdentifier + " ne null";
            }
        }
    
        /**
         * Builds an OR of equality tests. A value whose serialization is null is skipped silently.
         * Parentheses are added only when two or more terms were joined, so one value gives "Id eq
         * v" and two give "(Id eq v1 or Id eq v2)". The parentheses keep the OR grouped once it is
         * joined with " and ". Returns null if no value serialized.
         */
        private String processSelectedValuesRule(ArrayList<FilterValue> selectedValues, String fieldIdentifier, DashboardDataType fieldType, DataLayerErrorBlock errorHandler)
        {    
            boolean groupConditions = false;
            StringBuilder rule = new StringBuilder();
    
            for (int i = 0; i < selectedValues.size(); i++)
            { 
                FilterValue filterValue = selectedValues.get(i);
                String strValue = _valueSerializer.serializeValue(filterValue.getValue(), fieldType, errorHandler);
                if (strValue != null)
                {
                    if (NativeDataLayerUtility.isStringBuilderEmpty(rule) == false)
                    {
                        rule.append( " or ");
                        groupConditions = true;
                    }    
                    rule.append(fieldIdentifier);
                    rule.append( " eq ");
                    rule.append(strValue);
                }   
            }
            if (NativeDataLayerUtility.isStringBuilderEmpty(rule) == false)
            {
                String filterRule = NativeDataLayerUtility.getStringFromBuilder(rule);
                if (groupConditions)
                {
                    filterRule ="(" + filterRule + ")";
                }
                
                return filterRule;
            }
            return null;
        }
    
        /**
         * Applies a rule only when the filter class matches the field's data type. For example, a
         * NumberFilter on a STRING1 field gives null and adds no condition.
         */
        private String processFilterRule(Field field, Filter filter, String fieldIdentifier, DashboardDataType fieldType)
        {
            String filterRule = null;
            if (filter instanceof NumberFilter && fieldType == DashboardDataType.NUMBER)
            {
                filterRule = processNumericFilter((NumberFilter)filter, fieldIdentifier);
            }
            else if (filter instanceof StringFilter && fieldType ==DashboardDataType.STRING1)
            {
                filterRule = processStringFilter((StringFilter)filter, fieldIdentifier);
            }
            else if (filter instanceof DateTimeFilter && (fieldType == DashboardDataType.DATE || fieldType == DashboardDataType.DATE_TIME))
            {
                filterRule = processDateFilter(field, (DateTimeFilter)filter, fieldIdentifier);
            }
            else if (filter instanceof TimeFilter && fieldType == DashboardDataType.TIME)
            {
                filterRule = processTimeFilter((TimeFilter)filter, fieldIdentifier);    
            }
            return filterRule;
        }
    
        /**
         * Only the four comparison rule types produce a condition; any other rule type returns
         * null.
         */
        private String processNumericFilter(NumberFilter filter, String fieldIdentifier)
        {    
            String condition = null;
            switch (filter.getRuleType())
            {
                case BELOW_VALUE:
                case  BELOW_EQUALS_VALUE:
                case  ABOVE_VALUE:
                case  ABOVE_EQUALS_VALUE:
                    condition = createNumberRuleTypeCondition(fieldIdentifier, filter.getRuleType(), filter.getValue());
                    break;
            }
            return condition;
        }
    
        /**
         * Skipped when the value is a null double, giving null. Otherwise it produces, for
         * example, "Price ge <value>", with the operator from getOperandForNumberRuleType and the
         * number formatted by the serializer.
         */
        private static String createNumberRuleTypeCondition(String fieldIdentifier, DashboardNumberRuleType ruleType, Number value)
        {    
            String condition = null;
            if (NativeDataLayerUtility.isNullDouble(value) == false)
            {    
                String op = getOperandForNumberRuleType(ruleType);
                String formattedValue = getFormatedDouble(value);
                condition = fieldIdentifier + " " + op + " " + formattedValue;
            }
            return condition;
        }
    
        /**
         * Matching is made case-insensitive by lowering both sides: the field is wrapped in
         * tolower(...), and the value is lowered with invariant rules and then encoded for a
         * quoted OData literal.
         */
        private String processStringFilter(StringFilter filter, String fieldIdentifier)
        {    
            if (filter.getValue() == null) return null;
            
            String lowerTextValue = ODataValueSerializer.encodeString(StringHelper.toLowerCaseInvariant(filter.getValue()));
            String lowerFieldIdentifier = "tolower(" + fieldIdentifier + ")";
            return processStringFilter(filter.getRuleType(), lowerFieldIdentifier, lowerTextValue);
        }
        
        /**
         * Base handling covers only EQUALS, NOT_EQUALS, STARTS_WITH and ENDS_WITH. Other rule
         * types return null here, and subclasses add CONTAINS and NOT_CONTAINS before deferring to
         * this method.
         */
        protected String processStringFilter(DashboardStringRuleType ruleType, String lowerFieldIdentifier, String lowerTextValue)
        {
            String result = null;
            switch (ruleType)
            {
                case EQUALS:
                   result = lowerFieldIdentifier + " eq '" + lowerTextValue + "'";
                   break;
                case NOT_EQUALS:
                    result = lowerFieldIdentifier + " ne '" + lowerTextValue + "'";
                    break;
                    
                case STARTS_WITH:
                   result = "startswith(" + lowerFieldIdentifier + ", '" + lowerTextValue + "')";
                    break;
                case ENDS_WITH:
                    result = "endswith(" + lowerFieldIdentifier + ", '" + lowerTextValue + "')";
                    break;
            }
            return result;
        }
    
        /**
         * The range computed by FilterUtility is half-open: the start uses ge (inclusive) and the
         * end uses lt (exclusive). Either bound may be missing, giving a one-sided test. Both
         * bounds are wrapped in parentheses so they stay grouped. No range, or no usable bounds,
         * gives null.
         */
        private String processDateFilter(Field field, DateTimeFilter filter, String fieldIdentifier)
        {
            DateRange range = FilterUtility.computeDateTimeRange(field, filter, _dataLayerContext, _requestContext);
    
            if (range == null)
                return null;
    
            Calendar from = range.getFrom();
            Calendar to = range.getTo();
    
            String result = null;
            String fromQuery = null;
            String toQuery = null;
    
            if (NativeNullableUtility.isNullDateTime(from) == false)
            {
                // The literal is formatted to match the field: date-only fields get a date
                // literal, date-time fields a date-time literal.
                fromQuery = fieldIdentifier + " ge " + serializeDateToDateType(NativeNullableUtility.unwrapDateTime(from), field.getFieldType());
            }
            if (NativeNullableUtility.isNullDateTime(to) == false)
            {
                toQuery = fieldIdentifier + " lt " + serializeDateToDateType(NativeNullableUtility.unwrapDateTime(to), field.getFieldType());
            }
    
            if (fromQuery != null && toQuery != null)
            {
                result = "(" + fromQuery + " and " + toQuery + ")";
            }
            else if (fromQuery != null)
            {
                result = fromQuery;
            }
            else if (toQuery != null)
            {
                result = toQuery;
            }
            return result;
        }
    
        /**
         * Returns null for any type other than DATE or DATE_TIME; processDateFilter only calls it
         * for those two.
         */
        private String serializeDateToDateType(Calendar value, DashboardDataType toType)
        {
            if (toType == DashboardDataType.DATE)
            {
                return _valueSerializer.serializeDateValue(value);
            }
            else if (toType == DashboardDataType.DATE_TIME)
            {
                return _valueSerializer.serializeDateTimeValue(value);
            }
            return null;
        }
    
        /**
         * Only CUSTOM_RANGE rules with a range set produce a condition; other time rules return
         * null. The bounds follow the same ge/lt half-open shape as dates.
         */
        private String processTimeFilter(TimeFilter filter, String fieldIdentifier)
        {    
            if (filter.getRuleType() == DashboardTimeRuleType.CUSTOM_RANGE)
            { 
                if (filter.getCustomTimeRange() != null)
                {
                       
                    Calendar from = filter.getCustomTimeRange().getFrom();
                    Calendar to = filter.getCustomTimeRange().getTo();
                            
                    // The end is passed through adjustTimeRangeEnd before serializing, because the
                    // upper test uses lt and not le.
                    to = NativeDateFilterUtility.adjustTimeRangeEnd(to);
                            
                    String result = null;
                    String fromQuery = null;
                    String toQuery = null;
                            
                    if (NativeNullableUtility.isNullDateTime(from) == false)
                    {
                        fromQuery = fieldIdentifier + " ge " + _valueSerializer.serializeTimeValue(NativeNullableUtility.unwrapDateTime(from));
                    }
        
                    if (NativeNullableUtility.isNullDateTime(to) == false)
                    {
                        toQuery = fieldIdentifier + " lt " + _valueSerializer.serializeTimeValue(NativeNullableUtility.unwrapDateTime(to));
                    }
                            
                    if (fromQuery != null && toQuery != null)
                    {
                        result = "(" + fromQuery + " and " + toQuery + ")";
                    }
                    else if (fromQuery != null)
                    {
                        result = fromQuery;
                    }
                    else if (toQuery != null)
                    {
                        result = toQuery;
                    }
                    return result;
                }
    
                
            }
            return null;
        }
        
        private static String getFormatedDouble(Number value)
        {
            return ODataValueSerializer.serializeDoubleValue(NativeDataLayerUtility.unwrapDouble(value));
        }
    
        /**
         * Maps rule types to OData comparison operators: below gives lt, below-or-equal gives le,
         * above gives gt, above-or-equal gives ge. Any other rule type gives null.
         */
        private static String getOperandForNumberRuleType(DashboardNumberRuleType ruleType)
        {        
            switch (ruleType)
            {
                case BELOW_VALUE: return "lt";
                case BELOW_EQUALS_VALUE: return "le";
                case ABOVE_VALUE: return "gt";
                case ABOVE_EQUALS_VALUE: return "ge";
            }
            return null;
        }
    }
