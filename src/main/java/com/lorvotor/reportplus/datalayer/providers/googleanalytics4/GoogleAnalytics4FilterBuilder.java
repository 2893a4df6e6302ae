/*
 * Converts dashboard filters keyed by field name into a dimension filter expression for the report
 * request. processFilters must run first: it rebuilds the expression list from scratch, and
 * getDimensionFilterJson then combines that list. Selected-values filters become in-list filters,
 * and string rule filters become string filters, negated ones wrapped in notExpression. Filters
 * that yield no JSON are left out.
 */
package com.lorvotor.reportplus.datalayer.providers.googleanalytics4;

import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleAnalytics4FilterBuilder
{
    /**
     * Null until processFilters runs, which makes getDimensionFilterJson return null.
     */
    private ArrayList _dimensionFilters;

    /**
     * With no expressions the result is null; one expression is returned as is; two or more become
     * {"andGroup":{"expressions":[...]}} so all must match.
     */
    public HashMap getDimensionFilterJson()
    {
        if (_dimensionFilters != null && _dimensionFilters.size() > 0)
        {
            if (_dimensionFilters.size() == 1)
            {
                return (HashMap)_dimensionFilters.get(0);
            }
            else
            {
                HashMap filterExpressionList = new HashMap();
                filterExpressionList.put("expressions", _dimensionFilters);
                HashMap filterExpression = new HashMap();
                filterExpression.put("andGroup", filterExpressionList);
                return filterExpression;
            }
        }
        else
        {
            return null;
        }
    }

    public void processFilters(HashMap filtersByFieldName)
    {
        // A fresh list each call, so filters from an earlier call never leak into the next.
        _dimensionFilters = new ArrayList();

        ArrayList<String> fieldNames = NativeDataLayerUtility.getCPDictionaryKeys(filtersByFieldName);
        for (String fieldName : fieldNames)
        {
            Filter filter = (Filter)filtersByFieldName.get(fieldName);
            HashMap filterJson = null;
            // A SELECTED_VALUES filter with a null list and any filter type other than the two
            // handled produce no expression.
            if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null)
            {
                filterJson = processSelectedValuesRule(filter.getSelectedValues(), fieldName);
            }
            else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
            {
                filterJson = processFilterRule(filter, fieldName);
            }
            if (filterJson != null)
            {
                _dimensionFilters.add(filterJson);
            }
        }
    }

    /**
     * Each value is converted with toString, so a null value throws NullPointerException; an empty
     * selection still produces an in-list filter with an empty values list.
     */
    private HashMap processSelectedValuesRule(ArrayList<FilterValue> selectedValues, String fieldName)
    {
        GoogleAnalytics4InListFilterObject filter = new GoogleAnalytics4InListFilterObject(fieldName);
        ArrayList values = new ArrayList();
        for (int i = 0; i < selectedValues.size(); i++)
        {
            FilterValue filterValue = selectedValues.get(i);
            values.add(filterValue.getValue().toString());
        }
        filter.setValues(values);
        return filter.toJson();
    }

    /**
     * Only StringFilter rules produce JSON; a rule filter of any other class, such as a
     * DateTimeFilter, adds nothing here.
     */
    private HashMap processFilterRule(Filter filter, String fieldName)
    {
        HashMap filterJson = null;
        if (filter instanceof StringFilter)
        {
            filterJson = processStringFilter((StringFilter)filter, fieldName);
        }
        return filterJson;
    }

    /**
     * EQUALS, CONTAINS, STARTS_WITH and ENDS_WITH map to EXACT, CONTAINS, BEGINS_WITH and
     * ENDS_WITH match types.
     */
    private HashMap processStringFilter(StringFilter filter, String fieldName)
    {
        if (filter.getRuleType() == DashboardStringRuleType.EQUALS)
        {
            GoogleAnalytics4StringFilterObject equalsFilter = new GoogleAnalytics4StringFilterObject(fieldName);
            equalsFilter.setValue(filter.getValue());
            equalsFilter.setMatchType("EXACT");
            return equalsFilter.toJson();
        }
        else if (filter.getRuleType() == DashboardStringRuleType.NOT_EQUALS)
        {
            GoogleAnalytics4StringFilterObject equalsFilter = new GoogleAnalytics4StringFilterObject(fieldName);
            equalsFilter.setValue(filter.getValue());
            equalsFilter.setMatchType("EXACT");
            // NOT_EQUALS reuses the EXACT filter and wraps it as {"notExpression": filter}.
            HashMap notExpression = new HashMap();
            notExpression.put("notExpression", equalsFilter.toJson());
            return notExpression;
        }
        else if (filter.getRuleType() == DashboardStringRuleType.CONTAINS)
        {
            GoogleAnalytics4StringFilterObject containsFilter = new GoogleAnalytics4StringFilterObject(fieldName);
            containsFilter.setValue(filter.getValue());
            containsFilter.setMatchType("CONTAINS");
            return containsFilter.toJson();
        }
        else if (filter.getRuleType() == DashboardStringRuleType.NOT_CONTAINS)
        {
            GoogleAnalytics4StringFilterObject containsFilter = new GoogleAnalytics4StringFilterObject(fieldName);
            containsFilter.setValue(filter.getValue());
            containsFilter.setMatchType("CONTAINS");
            // NOT_CONTAINS negates the CONTAINS filter the same way.
            HashMap notExpression = new HashMap();
            notExpression.put("notExpression", containsFilter.toJson());
            return notExpression;
        }
        else if (filter.getRuleType() == DashboardStringRuleType.STARTS_WITH)
        {
            GoogleAnalytics4StringFilterObject beginsWithFilter = new GoogleAnalytics4StringFilterObject(fieldName);
            beginsWithFilter.setValue(filter.getValue());
            beginsWithFilter.setMatchType("BEGINS_WITH");
            return beginsWithFilter.toJson();
        }
        else if (filter.getRuleType() == DashboardStringRuleType.ENDS_WITH)
        {
            GoogleAnalytics4StringFilterObject endsWithFilter = new GoogleAnalytics4StringFilterObject(fieldName);
            endsWithFilter.setValue(filter.getValue());
            endsWithFilter.setMatchType("ENDS_WITH");
            return endsWithFilter.toJson();
        }
        else
        {
            // Other string rules are not supported
            return null;
        }
    }
}
