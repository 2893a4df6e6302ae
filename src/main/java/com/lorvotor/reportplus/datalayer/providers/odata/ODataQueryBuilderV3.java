/*
 * Builds the select and expand strings from the query tree left by processQuery, separating levels
 * with "/" and items with ",", and copies serialized function import inputs into the query
 * parameters. Both getters walk getQueryTree, so they need processQuery to have run first.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;

public class ODataQueryBuilderV3  extends ODataQueryBuilder
{
    public ODataQueryBuilderV3(ODataServiceMetadata metadata)
    {
        // Fixes the value serializer to the V3 variant that the base class uses for function
        // parameters.
        super(metadata, new ODataValueSerializerV3());
    }

    public String getSelectValue()
    {
        StringBuilder builder = new StringBuilder();
        buildSelect(builder, null, getQueryTree());
        // An empty result becomes null rather than "", so callers can tell when there is nothing
        // to select.
        if (!NativeDataLayerUtility.isStringBuilderEmpty(builder))
            return NativeDataLayerUtility.getStringFromBuilder(builder);
        else
            return null;
    }

    public String getExpandValue()
    {
        StringBuilder builder = new StringBuilder();
        buildExpand(builder, null, getQueryTree());
        if (!NativeDataLayerUtility.isStringBuilderEmpty(builder))
            return NativeDataLayerUtility.getStringFromBuilder(builder);
        else
            return null;
    }
   
    /**
     * Non-complex nodes list their own properties under their path; a complex child is listed once
     * by path from a non-complex parent instead of by its members. For example, root ID and Name,
     * complex Address, and navigation Orders with Total give "ID,Name,Address,Orders/Total".
     */
    private void buildSelect(StringBuilder builder, String path, ODataEntityQuery query)
    {
        if (! query.getIsComplexType())
        {
            for (int i = 0; i < query.getProperties().size(); i++)
            {
                if (!NativeDataLayerUtility.isStringBuilderEmpty(builder))
                    builder.append(",");

                if (path != null)
                {
                    builder.append(path);
                    builder.append("/");
                }

                builder.append(query.getProperties().get(i));
            }
        }
        for (int i = 0; i < query.getChildEntities().size(); i++)
        {
            ODataEntityQuery child = query.getChildEntities().get(i);
            String newPath = concatPrefix(path, "/", child.getName());
            if (!query.getIsComplexType() && child.getIsComplexType())
            {
                if (!NativeDataLayerUtility.isStringBuilderEmpty(builder))
                    builder.append(",");

                builder.append(newPath);
            }
            buildSelect(builder, newPath, child);
        }
    }

    /**
     * Emits the path of every non-root, non-complex node that has at least one property, and never
     * descends into complex children. Orders with properties and a child Customer with properties
     * give "Orders,Orders/Customer"; if Orders has no properties, only "Orders/Customer" appears.
     */
    private void buildExpand(StringBuilder builder, String path, ODataEntityQuery query)
    {
        if (query.getProperties().size() > 0 && path != null)
        {
            if (!NativeDataLayerUtility.isStringBuilderEmpty(builder))
                builder.append(",");

            builder.append(path);
        }
        for (int i = 0; i < query.getChildEntities().size(); i++)
        {
            ODataEntityQuery expandedEntity = query.getChildEntities().get(i);
            if (!expandedEntity.getIsComplexType())
            {
                String newPath = concatPrefix(path, "/", expandedEntity.getName());
                buildExpand(builder, newPath, expandedEntity);
            }
        }
    }

    
    /**
     * Only input parameters whose serialized value is non-null are stored, keyed by parameter
     * name, so a repeated name overwrites the earlier value; the URL comes back unchanged.
     */
    public String processFunctionImport(String entityUrl, ODataFunctionImport functionImport, NativeTypedDictionary parameters, DataLayerErrorBlock errorHandler)
    {
        ArrayList <ODataParameter> functionParams = functionImport.resolveParameters();

        for (int i = 0; i < functionParams.size(); i++)
        {
            ODataParameter param = functionParams.get(i);
            if (param.isInputParameter())
            {
                String serializedValue = serializeFunctionParamValue(param, parameters, errorHandler);

                if (serializedValue != null)
                {
                    getQueryParameters().put(param.getName(), serializedValue);
                }
            }
        }
        return entityUrl;
    }
}
