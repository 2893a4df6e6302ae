/*
 * Builds the aggregation expression for a cost-per field as total spend divided by its base field.
 * For the internal name cost_per_click it yields [spend]/[click]. It always drops the first nine
 * characters, the length of cost_per_, without checking that the prefix is present.
 */
package com.lorvotor.reportplus.datalayer.providers.facebook;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.reportplus.datalayer.providers.restapi.IRestApiAggregationExpressionBuilder;
import com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField;

public class FacebookCostPerActionTypeAggExprBuilder implements IRestApiAggregationExpressionBuilder
{
    @Override
    public String aggregationExpression(RestApiProviderField providerField)
    {
        return "[spend]/[" + CPStringUtility.substring(providerField.getInternalName(), "cost_per_".length())  + "]";
    }   
}
