/*
 * Filter builder for OData v4. It supplies the v4 value serializer and uses the contains function
 * for substring rules.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.RequestContext;

public class ODataFilterBuilderV4 extends ODataFilterBuilder
{  
   public ODataFilterBuilderV4(IDataLayerContext dataLayerContext, RequestContext requestContext)
   {
       super(dataLayerContext, requestContext, new ODataValueSerializerV4());
   }
   
   /**
    * CONTAINS maps to contains(field, 'text') and NOT_CONTAINS to the same call prefixed with not.
    * Every other rule type goes to the base implementation, which covers equality and
    * prefix/suffix tests.
    */
   protected String processStringFilter(DashboardStringRuleType ruleType, String lowerFieldIdentifier, String lowerTextValue)
    {
        String result = null;
        switch (ruleType)
        {
             case CONTAINS:
                 result = "contains(" + lowerFieldIdentifier + ", '" + lowerTextValue + "')";
                 break;
             case NOT_CONTAINS:
                 result = "not contains(" + lowerFieldIdentifier + ", '" + lowerTextValue + "')";
                 break;
                 
             default:
                 result = super.processStringFilter(ruleType, lowerFieldIdentifier, lowerTextValue);
                 break;
       }
       return result;
    }
}
