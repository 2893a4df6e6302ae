/*
 * Turns dashboard field filters into dimension filter conditions for a search analytics query.
 * Each condition is a map with dimension, operator and expression keys. Callers run processFilters
 * first, which adds conditions to the shared _filters list, and then call
 * getDimensionFilterGroupsJson, which wraps that list in a single "and" group. Country-name
 * filters are first rewritten into selected country codes, matching rules against the country list
 * locally. Selected values become one escaped, anchored regex alternation, and string rules map to
 * operators or anchored regexes. Conditions from repeated processFilters calls collect in the same
 * list.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.DataLayerCompareBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleSearchFilterBuilder {

    /**
     * Condition maps built by createCondition; addCondition appends to it and
     * getDimensionFilterGroupsJson hands it out as the group's "filters" entry. Nothing removes
     * entries.
     */
    ArrayList _filters;

    public GoogleSearchFilterBuilder()
    {
        _filters = new ArrayList();
    }

    /**
     * A null list adds nothing; a field whose filter resolves to null or ALL_VALUES is skipped.
     * Each remaining field adds at most one condition.
     */
    public void processFilters(ArrayList<Field> filters)
    {
    if (filters == null)
    {
        return;
    }

    for (Field field : filters)
    {
        Filter filter = null;
        String fieldIdentifier = null;
        // The country name field is queried through its code, so the filter is converted to codes
        // and the condition targets the code dimension instead of the field's own name.
        if (field.getFieldName().equals(GoogleSearchProviderModel.COUNTRY_NAME_FIELD))
        {
            filter = convertCountryNameFilter(field.getFilter());
            fieldIdentifier = GoogleSearchProviderModel.COUNTRY_CODE_FIELD;
        }
        else
        {
            filter = field.getFilter();
            fieldIdentifier = field.getFieldName();
        }

        // convertCountryNameFilter also returns null for rule types it has no matcher for, so such
        // fields are dropped here.
        if (filter == null || filter.getFilterType() == DashboardFilterEnumType.ALL_VALUES)
        {
            continue;
        }

        if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null)
        {
            GoogleSearchConditionType conditionType = GoogleSearchConditionType.SELECT_VALUES;
            String filterValue = "";
            // Example: selected values "a.b" and "c" build "^a\.b$|^c$|", and the trailing bar is
            // then cut to give "^a\.b$|^c$". With no selected values the expression stays empty
            // and is still added.
            for (int i = 0; i < filter.getSelectedValues().size(); i++)
            {
                filterValue = filterValue + getExactMatchString((String)filter.getSelectedValues().get(i).getValue()) + "|";
            }
            if (filter.getSelectedValues().size() > 0)
            {
                filterValue = NativeDataLayerUtility.stringSubstring(filterValue, 0, filterValue.length() - 1);
            }

            addCondition(fieldIdentifier, conditionType, filterValue);
            continue;
        }
        else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE)
        {
            // Rule filters are only turned into conditions for StringFilter; other filter classes
            // add nothing.
            if (filter instanceof StringFilter)
            {
                GoogleSearchConditionType ruleConditionType = getConditionType(((StringFilter)filter).getRuleType());
                addCondition(fieldIdentifier, ruleConditionType, ((StringFilter)filter).getValue());
            }
        }
    }
    }

    /**
     * Returns a SELECTED_VALUES StringFilter holding country codes, both as value and label, or
     * null when the filter selects everything or its rule has no matcher.
     */
    private Filter convertCountryNameFilter(Filter filter)
    {
    if (filter == null || filter.getFilterType() == DashboardFilterEnumType.ALL_VALUES)
    {
        return null;
    }

    if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES && filter.getSelectedValues() != null)
    {
        // need to convert from countryName to countryCode
        StringFilter convertedFilter = new StringFilter();
        convertedFilter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
        convertedFilter.setSelectedValues(new ArrayList());
        for (int i = 0; i < filter.getSelectedValues().size(); i++)
        {
            String countryName = (String)filter.getSelectedValues().get(i).getValue();
            String countryCode = GoogleSearchCountryHelper.getCountryCode(countryName);

            convertedFilter.getSelectedValues().add(new FilterValue(countryCode, countryCode));
        }
        return convertedFilter;
    }

    else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE && filter instanceof StringFilter)
    {
        // we need to convert this to a filter with SELECTED_VALUES property. We need to do some string Matching
        StringFilter strFilter = (StringFilter)filter;

        // The rule is evaluated here against every known country name because the query filters on
        // codes, not names.
        StringFilter convertedRuleFilter = new StringFilter();
        convertedRuleFilter.setFilterType(DashboardFilterEnumType.SELECTED_VALUES);
        convertedRuleFilter.setSelectedValues(new ArrayList());

        // Each matcher returns 0 when the country name (x) satisfies the rule for the filter value
        // (y). For NOT_EQUALS, compare giving 0 (equal) becomes 1, and any other result becomes 0.
        // Rules without a case leave this null, and the method falls through to return null.
        DataLayerCompareBlock matcher = null;
        switch (strFilter.getRuleType()) {
            case EQUALS:
                matcher = new DataLayerCompareBlock() {
                    @Override
                    public int invoke(Object x, Object y) {
                        return NativeStringUtility.compare((String)x, (String)y);
                    }
                };
                break;
                
            case NOT_EQUALS:
                matcher = new DataLayerCompareBlock() {
                    @Override
                    public int invoke(Object x, Object y) {
                        return NativeStringUtility.compare((String)x, (String)y) == 0 ? 1 : 0;
                    }
                };
                break;

            case CONTAINS:
                matcher = new DataLayerCompareBlock() {
                    @Override
                    public int invoke(Object x, Object y) {
                        return NativeStringUtility.contains((String)x, (String)y) ? 0 : 1;
                    }
                };
                break;

            case NOT_CONTAINS:
                matcher = new DataLayerCompareBlock() {
                    @Override
                    public int invoke(Object x, Object y) {
                        return NativeStringUtility.contains((String)x, (String)y) ? 1 : 0;
                    }
                };
                break;

            case STARTS_WITH:
                matcher = new DataLayerCompareBlock() {
                    @Override
                    public int invoke(Object x, Object y) {
                        return NativeStringUtility.startsWith((String)x, (String)y) ? 0 : 1;
                    }
                };
                break;

            case ENDS_WITH:
                matcher = new DataLayerCompareBlock() {
                    @Override
                    public int invoke(Object x, Object y) {
                        return NativeStringUtility.endsWith((String)x, (String)y) ? 0 : 1;
                    }
                };
                break;

        }
        if (matcher != null)
        {
            // iterate through all the availble filters from our predefined country information
            ArrayList allCountries = GoogleSearchCountryHelper.allCountries();
            for (int i = 0; i < allCountries.size(); i++)
            {
                GoogleSearchCountry country = (GoogleSearchCountry)allCountries.get(i);
                // Both sides are lower-cased so the match ignores case; the filter value is the
                // same on every pass.
                String lowerCaseName = NativeStringUtility.toLowerInvariant(country.getName());
                String lowerCaseValue = NativeStringUtility.toLowerInvariant(strFilter.getValue());

                // Argument order matters for the one-sided rules: contains, startsWith and
                // endsWith test the country name against the filter value.
                if (0 == matcher.invoke(lowerCaseName, lowerCaseValue))
                {
                    // If the match is true, we need to include this country in our filter.
                    convertedRuleFilter.getSelectedValues().add(new FilterValue(country.getCode(), country.getCode()));
                }
            }

            // If after the matching, no countries have been selected, we need to add to the filter one country
            // that will return no results.
            if (convertedRuleFilter.getSelectedValues().size() == 0)
            {
                // select a filter-out all country (that does not exist)
                convertedRuleFilter.getSelectedValues().add(new FilterValue("0", "0"));
            }

            return convertedRuleFilter;
        }
    }
    return null;
    }

    /**
     * Returns a one-element list holding {groupType: "and", filters: _filters}, so every condition
     * must hold at once. It returns null when no condition was added. The group holds the _filters
     * list itself, so later additions show up in a result already returned.
     */
    public ArrayList getDimensionFilterGroupsJson()
    {
    if (_filters.size() == 0)
    {
        return null;
    }

    HashMap dimensionFilterGroup = new HashMap();
    dimensionFilterGroup.put("groupType", "and");
    dimensionFilterGroup.put("filters", _filters);

    ArrayList groups = new ArrayList();
    groups.add(dimensionFilterGroup);

    return groups;
    }

    /**
     * Maps a condition type to an operator. For STARTS_WITH, "a+b" becomes "^(a\+b)"; ENDS_WITH
     * gives "(a\+b)$". For SELECT_VALUES the expression arrives already escaped and anchored, so
     * it is passed through unchanged. Types without a case, such as NONE, add no condition.
     */
    private void addCondition(String dimension, GoogleSearchConditionType conditionType, String dimensionValue)
    {
    switch (conditionType) {
        case EQUALS:
            _filters.add(createCondition(dimension, "equals", dimensionValue));
            break;

            case CONTAINS:
            _filters.add(createCondition(dimension, "contains", dimensionValue));
            break;

            case DOES_NOT_EQUAL:
            _filters.add(createCondition(dimension, "notEquals", dimensionValue));
            break;

            case DOES_NOT_CONTAIN:
            _filters.add(createCondition(dimension, "notContains", dimensionValue));
            break;

            case STARTS_WITH:
            _filters.add(createCondition(dimension, "includingRegex", "^(" + escapeSpecialCharacters(dimensionValue)+")"));
            break;

            case ENDS_WITH:
            _filters.add(createCondition(dimension, "includingRegex", "(" + escapeSpecialCharacters(dimensionValue) + ")$"));
            break;

            case SELECT_VALUES: // this is the SELECTED_VALUES case. dimensionValue is a string while a "|" is the delimiter
            _filters.add(createCondition(dimension, "includingRegex", dimensionValue));
            break;
    }
    }

    /**
     * Builds one condition map; the keys are the names the query expects for a dimension filter.
     */
    private HashMap createCondition(String dimension, String op, String expresion)
    {
        HashMap jsonObject = new HashMap();
        jsonObject.put("dimension", dimension);
        jsonObject.put("operator", op);
        jsonObject.put("expression", expresion);

        return jsonObject;
    }

    /**
     * Anchors the escaped value at both ends so only the whole value matches, e.g. "x.y" becomes
     * "^x\.y$".
     */
    private String getExactMatchString(String valueToMatch)
    {
        return "^" + escapeSpecialCharacters(String.valueOf(valueToMatch)) + "$";
    }

    /**
     * Escaping backslashes first keeps the backslashes added for later characters from being
     * doubled. Example: "a(b)" becomes "a\(b\)".
     */
    private String escapeSpecialCharacters(String valueToBeEscaped)
    {
        // Backslashes are escaped first, then a backslash is added in front of each other regex metacharacter.
        return valueToBeEscaped.replace("\\", "\\\\").replace("+", "\\+").replace("*", "\\*").replace("?", "\\?").replace("(", "\\(").replace(")", "\\)").replace("|", "\\|")
                .replace(".", "\\.").replace("[", "\\[").replace("]", "\\]").replace("^", "\\^").replace("$", "\\$").replace("{", "\\{").replace("}", "\\}");
    }
        
    /**
     * Translates a dashboard string rule into a condition type. Unlisted rules fall back to
     * CONTAINS, and NONE maps to NONE, which addCondition ignores.
     */
    private GoogleSearchConditionType getConditionType(DashboardStringRuleType ruleType){
        GoogleSearchConditionType conditionType = GoogleSearchConditionType.__DEFAULT;
        switch (ruleType) {
            
            case EQUALS:
                conditionType = GoogleSearchConditionType.EQUALS;
                break;
                
            case NOT_EQUALS:
                conditionType = GoogleSearchConditionType.DOES_NOT_EQUAL;
                break;
            
            case CONTAINS:
                conditionType = GoogleSearchConditionType.CONTAINS;
                    break;
             
            case NOT_CONTAINS:
                conditionType = GoogleSearchConditionType.DOES_NOT_CONTAIN;
                    break;
                    
             case STARTS_WITH:
                conditionType = GoogleSearchConditionType.STARTS_WITH;
                break;
                
             case ENDS_WITH:
                conditionType = GoogleSearchConditionType.ENDS_WITH;
                break;
                
             case NONE:
                conditionType = GoogleSearchConditionType.NONE;
                break;
                
            default:
                conditionType = GoogleSearchConditionType.CONTAINS;
                    break;
        }
        return conditionType;
    }
}
