/*
 * Builds an aggregation expression string for one REST API field.
 */
package com.lorvotor.reportplus.datalayer.providers.restapi;

public interface IRestApiAggregationExpressionBuilder
{
	String aggregationExpression(com.lorvotor.reportplus.datalayer.providers.restapi.RestApiProviderField field);
}
