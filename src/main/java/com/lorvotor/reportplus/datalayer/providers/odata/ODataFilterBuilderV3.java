/*
 * Filter builder for OData v3. It supplies the v3 value serializer and expresses contains tests
 * with indexof, because that version's filter functions are used.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.reportplus.dashboardmodel.DashboardStringRuleType;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.RequestContext;

public class ODataFilterBuilderV3 extends ODataFilterBuilder
{    
   public ODataFilterBuilderV3(IDataLayerContext dataLayerContext, RequestContext requestContext)
   {
       super(dataLayerContext, requestContext, new ODataValueSerializerV3());
   }
   
   /**
    * indexof gives the position of the text within the field, or a negative number when absent, so
    * "ge 0" means contained and "lt 0" means not contained. Other rule types go to the base
    * implementation.
    */
   protected String processStringFilter(DashboardStringRuleType ruleType, String lowerFieldIdentifier, String lowerTextValue)
   {
       String result = null;
       switch (ruleType)
       {
            case CONTAINS:
                result = "indexof(" + lowerFieldIdentifier + ", '" + lowerTextValue + "') ge 0";
                break;
            case NOT_CONTAINS:
                result = "indexof(" + lowerFieldIdentifier + ", '" + lowerTextValue + "') lt 0";
                break;
                
            default:
                result = super.processStringFilter(ruleType, lowerFieldIdentifier, lowerTextValue);
                break;
       }
       return result;
   }
   
}
