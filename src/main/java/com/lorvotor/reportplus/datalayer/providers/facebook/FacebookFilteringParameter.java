/*
 * Turns the dashboard's filters into a single Facebook filtering URL parameter. Its value is a
 * list of field/operator/value objects. The class is both a request parameter and the factory that
 * creates one from configuration JSON. process walks the filters by field name and builds one
 * expression per supported filter through filterExpression, then joins them with arrayExpression.
 * Selected-values filters become IN expressions. String rule filters map their rule to an API
 * operator through the static operatorMap.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.ArrayUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.DashboardEnumSerialization;
import com.lorvotor.reportplus.dashboardmodel.DashboardFilterEnumType;
import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.dashboardmodel.Filter;
import com.lorvotor.reportplus.dashboardmodel.FilterValue;
import com.lorvotor.reportplus.dashboardmodel.StringFilter;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.BuildUrlContext;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameter;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiRequestParameterFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class FacebookFilteringParameter extends RestApiRequestParameter
                                        implements RestApiRequestParameterFactory
{
    /**
     * Keyed by the serialized form of each string rule type. NONE has no entry, and
     * filterExpression returns null for it before the map is consulted.
     */
    private static HashMap operatorMap = new HashMap();
    static
    {
	operatorMap.put(DashboardEnumSerialization.writeStringRuleType(DashboardStringRuleType.CONTAINS), "CONTAIN");
	operatorMap.put(DashboardEnumSerialization.writeStringRuleType(DashboardStringRuleType.ENDS_WITH),"ENDS_WITH");
	operatorMap.put(DashboardEnumSerialization.writeStringRuleType(DashboardStringRuleType.EQUALS),"EQUAL");
	operatorMap.put(DashboardEnumSerialization.writeStringRuleType(DashboardStringRuleType.NOT_CONTAINS),"NOT_CONTAIN");
	operatorMap.put(DashboardEnumSerialization.writeStringRuleType(DashboardStringRuleType.NOT_EQUALS),"NOT_EQUAL");
	operatorMap.put(DashboardEnumSerialization.writeStringRuleType(DashboardStringRuleType.STARTS_WITH),"STARTS_WITH");
    }
    
    /**
     * Factory method: the instance registered in the configuration's custom parameters creates a
     * real parameter from each JSON definition.
     */
    public RestApiRequestParameter restApiRequestParameter(HashMap json)
    {
	return new FacebookFilteringParameter(json);
    }
    
    public FacebookFilteringParameter(HashMap data)
    {
	super(data);
    }
    
    /**
     * Leaves the base state unset. FacebookInsightsProvider registers an instance built this way
     * as the factory.
     */
    public FacebookFilteringParameter()
    {
	
    }
    
    public boolean process(BuildUrlContext buildUrlContext, DataLayerErrorBlock errorHandler)
    {
	ArrayList allExpressions = new ArrayList();
	
	ArrayList<String> fieldNames = NativeDataLayerUtility.getCPDictionaryKeys(buildUrlContext.getFiltersByFieldName());
	for(String fieldName : fieldNames)
        {
	    RestApiProviderField apiField = buildUrlContext.getConfiguration().field(fieldName);
            // A field is handled only if it uses the default filtering parameter and this
            // parameter's name is that default, so a parameter with another name adds nothing.
            if (apiField.getUseDefaultFilteringParameterName())
            {
		if (getParameterName().equals(buildUrlContext.getConfiguration().getDefaultFilteringParameterName()))
		{
		    String filterExpression = filterExpression(apiField.getFilteringName(),(Filter)buildUrlContext.getFiltersByFieldName().get(fieldName));
		    // Unsupported filter kinds and rule NONE return null and are skipped.
		    if (filterExpression == null)
			continue;
		    else
			allExpressions.add(filterExpression);
		}
	    }
	}
	
	// With no usable filter, the parameter is left out of the URL entirely rather than sent as an
	// empty list.
	if (allExpressions.size() > 0)
	{
	    buildUrlContext.getUrlParameterValues().put(
                    getParameterName(),
                    allFiltersExpression(allExpressions)
            );
	}
	
	// Always reports success; no filter produces an error here.
	return true;
    }
    
    private String filterExpression(String apiFieldName, Filter filter)
    {
	// For selected values a and b on field name, this returns {'field': 'name', 'operator': 'IN',
	// 'value': ['a', 'b']}.
	if (filter.getFilterType() == DashboardFilterEnumType.SELECTED_VALUES)
	{
	    ArrayList selectedValuesValues = new ArrayList();
	    for(FilterValue sv : filter.getSelectedValues())
		selectedValuesValues.add(sv.getValue());
	    
	    return filterSelectedValuesExpression(apiFieldName, selectedValuesValues);
	}
	else if (filter.getFilterType() == DashboardFilterEnumType.FILTER_BY_RULE && filter instanceof StringFilter)
	{
	    // Only string filters by rule are supported; filter-by-rule on other filter types falls
	    // through to null.
	    StringFilter sf = (StringFilter) filter;
	    if (sf.getRuleType() == DashboardStringRuleType.NONE)
                return null;
	    else
		return filterStringFieldExpression(apiFieldName, sf.getRuleType(), sf.getValue());
	}
	
	return null;
    }
    
    private String filterStringFieldExpression(String apiFieldName, DashboardStringRuleType ruleType, String value)
    {
	// For rule STARTS_WITH and value ab, the result is {'field': '<name>', 'operator':
	// 'STARTS_WITH', 'value': 'ab'}.
	return filterExpression(apiFieldName,(String)operatorMap.get(DashboardEnumSerialization.writeStringRuleType(ruleType)),valueExpression(value));
    }
    
    private String filterSelectedValuesExpression(String apiFieldName, ArrayList selectedValuesValues)
    {
	ArrayList valueExpressionsList = new ArrayList();
	for(int i=0; i<selectedValuesValues.size(); i++)
        {
	    String v = (String)selectedValuesValues.get(i);
	    valueExpressionsList.add(valueExpression(v));
        }
	return filterExpression(apiFieldName, "IN", arrayExpression(valueExpressionsList));
    }
    
    private String filterExpression(String apiFieldName, String op, String valueExpression)
    {
	return "{'field': '" + apiFieldName + "', 'operator': '" + op + "', 'value': " + valueExpression + "}";
    }
    
    private String allFiltersExpression(ArrayList allExpressions)
    {
	return arrayExpression(allExpressions);
    }
    
    private String arrayExpression(ArrayList array)
    {
	return "[" + ArrayUtility.join(array, ", ") + "]";
    }
    
    // Quotes a value, escaping backslashes first so they can't swallow the escaped quote.
    private String valueExpression(String v)
    {
	// For O'Brien the result is 'O\'Brien', and a value a\b becomes 'a\\b'.
	return "'" + NativeStringUtility.replace(NativeStringUtility.replace(v, "\\", "\\\\"),"'", "\\'") + "'";
    }
    
}
