/*
 * Turns the query tree built by the parent class into OData V4 $select and $expand strings, and
 * builds a V4 function-call URL. getSelectValue and getExpandValue both read getQueryTree, so
 * processQuery must run first, since the constructor leaves the tree null. buildExpand recurses
 * through navigation children and calls buildSelect for each one, so a single walk yields nested
 * options. processFunctionImport writes parameter aliases into the URL and stores their serialized
 * values in the inherited query parameter map.
 */
package com.lorvotor.reportplus.datalayer.providers.odata;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;

import java.util.ArrayList;

/**
 * In V4 form, a navigation's own select and expand go in parentheses after its name, for example
 * "Orders($select=Id;$expand=Customer($select=Name))".
 */
public class ODataQueryBuilderV4  extends ODataQueryBuilder
{
    public ODataQueryBuilderV4(ODataServiceMetadata metadata)
    {
        // The V4 serializer formats function import arguments when serializeFunctionParamValue is
        // called.
        super(metadata, new ODataValueSerializerV4());
    }

    public String getSelectValue()
    {
        StringBuilder builder = new StringBuilder();
        buildSelect(builder, getQueryTree());
        // An empty result is returned as null rather than as an empty string.
        if (!NativeDataLayerUtility.isStringBuilderEmpty(builder))
            return NativeDataLayerUtility.getStringFromBuilder(builder);
        else
            return null;
    }

    public String getExpandValue()
    {
        StringBuilder builder = new StringBuilder();
        // As with select, no navigation children means null, not an empty string.
        buildExpand(builder, getQueryTree());
        if (!NativeDataLayerUtility.isStringBuilderEmpty(builder))
            return NativeDataLayerUtility.getStringFromBuilder(builder);
        else
            return null;
    }

    /**
     * Lists only direct members: scalar properties first, then complex child names. A complex node
     * itself produces nothing. Navigation children are written by buildExpand.
     */
    private void buildSelect(StringBuilder builder, ODataEntityQuery query)
    {
        boolean isFirst = true;

        // The root is flagged complex when processQuery got an ODataComplexType, and then this
        // method writes nothing, so getSelectValue returns null.
        if (!query.getIsComplexType())
        {
            // Properties ["Id", "Name"] plus a complex child "Address" give "Id,Name,Address".
            if (query.getProperties().size() > 0)
            {
                joinStringList(builder, query.getProperties(), ",");
                isFirst = false;
            }

            for (int i = 0; i < query.getChildEntities().size(); i++)
            {
                ODataEntityQuery child = query.getChildEntities().get(i);
                // A complex property is selected whole by its name, not by its sub-properties.
                if (child.getIsComplexType())
                {
                    // isFirst records whether anything has been written yet, so commas go only
                    // between items, even when there are no scalar properties.
                    if (! isFirst)
                        builder.append(",");

                    builder.append(child.getName());

                    isFirst = false;
                }
            }
        }
    }

    /**
     * A null or empty list appends nothing, and one element appends no separator.
     */
    private void joinStringList(StringBuilder strBuilder, ArrayList <String> list, String sep) {
        if (list != null && list.size() > 0) {
            strBuilder.append(list.get(0));
            for (int i = 1; i < list.size(); i++) {
                strBuilder.append(sep);
                strBuilder.append(list.get(i));
            }
        }
    }

    /**
     * Each navigation child writes its name, then optionally "(" followed by $select, $expand or
     * both, then ")". A ";" appears only when both options are present.
     */
    private void buildExpand(StringBuilder builder, ODataEntityQuery query)
    {
        boolean isFirst = true;
        for (int i = 0; i < query.getChildEntities().size(); i++)
        {
            ODataEntityQuery expandedEntity = query.getChildEntities().get(i);
            // Complex children are skipped because buildSelect already lists them by name.
            if (!expandedEntity.getIsComplexType())
            {
                if (!isFirst)
                    builder.append(",");

                builder.append(expandedEntity.getName());

                boolean parenthesisOpened = false; 

                StringBuilder selectBuilder = new StringBuilder();
                // A navigation node with no properties and no navigation children produces an
                // empty select and an empty expand, so it is written as its bare name with no
                // parentheses.
                buildSelect(selectBuilder, expandedEntity);
                if (!NativeDataLayerUtility.isStringBuilderEmpty(selectBuilder))
                {
                    if (!parenthesisOpened)
                    {
                        builder.append("(");
                        parenthesisOpened = true;
                    }
                    builder.append("$select=");
                    builder.append(NativeDataLayerUtility.getStringFromBuilder(selectBuilder));
                }

                StringBuilder expandBuilder = new StringBuilder();
                // The recursion goes as deep as the deepest navigation path, one level per
                // navigation segment.
                buildExpand(expandBuilder, expandedEntity);
                if (!NativeDataLayerUtility.isStringBuilderEmpty(expandBuilder))
                {
                    if (parenthesisOpened)
                        builder.append(";");
                    else
                    {
                        builder.append("(");
                        parenthesisOpened = true;
                    }
                    builder.append("$expand=");
                    builder.append(NativeDataLayerUtility.getStringFromBuilder(expandBuilder));
                }

                // The closing parenthesis is written only if one was opened, which keeps bare
                // names balanced.
                if (parenthesisOpened)
                    builder.append(")");

                isFirst = false;
            }
        }
    }

    
    public String processFunctionImport(String entityUrl, ODataFunctionImport functionImport, NativeTypedDictionary parameters, DataLayerErrorBlock errorHandler)
    {
        // The order of this list sets the order of the parameters in the URL.
        ArrayList <ODataParameter> functionParams = functionImport.resolveParameters();

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(entityUrl);
        // entityUrl "GetTop" with one input parameter "Count" gives "GetTop(Count=@Count)" and
        // stores the serialized value under the key "@Count".
        urlBuilder.append("(");

        boolean isFirstParam = true;
        int i;
        for (i = 0; i < functionParams.size(); i++)
        {
            ODataParameter param = functionParams.get(i);

            // Non-input parameters never appear in the URL or in the parameter map.
            if (param.isInputParameter())
            {
                String serializedValue = serializeFunctionParamValue(param, parameters, errorHandler);

                // A parameter whose value serializes to null is left out of both the URL and the
                // map. If every parameter is left out, the URL ends in "()".
                if (serializedValue != null)
                {
                    if (isFirstParam)
                        isFirstParam = false;
                    else
                        urlBuilder.append(",");

                    // The name is encoded for the URL path, but the query parameter key uses the
                    // raw name.
                    String encodedParamName = NativeStringUtility.encodeURIPathSegment(param.getName());
                    urlBuilder.append(encodedParamName);
                    urlBuilder.append("=");
                    // The value is passed by alias, so only the alias name goes in the path, and
                    // the value travels as a query parameter.
                    urlBuilder.append("@");
                    urlBuilder.append(encodedParamName);
                    // The shown code never clears this map, so repeated calls on one builder add
                    // entries to the same map.
                    getQueryParameters().put("@" + param.getName(), serializedValue);
                }
            }
        }

        urlBuilder.append(")");

        return NativeDataLayerUtility.getStringFromBuilder(urlBuilder);
    }
}
