/*
 * Sends input rows and optional parameters to a scoring endpoint as one JSON POST, then turns the
 * JSON reply into typed column lists. executeDataTask builds the request body, attaches a bearer
 * key and sets up two callbacks. The success block picks the output name and passes the reply to
 * parseResult, which finds "Results" and the output list. parseResultList then splits the rows
 * into one list per requested output field. Transport failures are mapped to report errors through
 * WebResourceMetadataProvider, and parsing failures go to the same error handler, in which case
 * the success handler is not called.
 */
package com.lorvotor.reportplus.datalayer.engine.ml;

import com.lorvotor.controls.CPJSONObject;
import com.lorvotor.controls.CloudError;
import com.lorvotor.controls.CloudErrorBlock;
import com.lorvotor.controls.HttpRequestBuilder;
import com.lorvotor.controls.Request;
import com.lorvotor.controls.RequestBase;
import com.lorvotor.controls.RequestSuccessBlock;
import com.lorvotor.controls.SessionHTTPMethod;
import com.lorvotor.controls.SessionResponseType;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.dashboardmodel.AzureMLDataProcessingTask;
import com.lorvotor.reportplus.dashboardmodel.DataProcessingOutputField;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.JsonUtility;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.NativeTypedDictionary;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.DoubleArrayBackedList;
import com.lorvotor.reportplus.datalayer.engine.ObjectArrayBackedList;
import com.lorvotor.reportplus.datalayer.providers.webresource.WebResourceMetadataProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class AzureTaskExecutor
{
    /**
     * Returns a new TaskHandle on every path, including when the body cannot be serialized;
     * results and errors reach the caller only through successHandler and errorHandler.
     */
    public TaskHandle executeDataTask(
            final IDataLayerContext context,
            final AzureMLDataProcessingTask dataTask,
            ArrayList inputData,
            NativeTypedDictionary parameters,
            final ArrayList<DataProcessingOutputField> outputFields,
            final DataLayerObjectSuccessBlock successHandler,
            final DataLayerErrorBlock errorHandler)
    {
        final AzureMLDataProcessingTask taskCopy = dataTask;
        final ArrayList<DataProcessingOutputField> outputFieldsCopy = outputFields;
        final DataLayerObjectSuccessBlock successCopy = successHandler;
        final DataLayerErrorBlock errorCopy = errorHandler;
        // The URL is captured once so the error callback reports the same endpoint the request was
        // built for.
        final String urlValue = taskCopy.getUrl();

        TaskHandle task = new TaskHandle();

        HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
        requestBuilder.setURL(urlValue);
        // The task key is sent as a bearer token in the Authorization header.
        requestBuilder.addHeader("Authorization", "Bearer " + taskCopy.getKey());

        HashMap body = new HashMap();
        HashMap inputs = new HashMap();
        String inputAttributeName;
        // A null or empty configured name falls back to "input1", so the body becomes
        // {"Inputs":{"input1":[rows...]},"GlobalParameters":{...}}.
        if (StringHelper.isNullOrEmpty(taskCopy.getInputAttributeName()))
            inputAttributeName = "input1";
        else
            inputAttributeName = taskCopy.getInputAttributeName();

        inputs.put(inputAttributeName, inputData);
        body.put("Inputs", inputs);
        // A null parameters dictionary yields an empty map, so "GlobalParameters" is always
        // present as a JSON object.
        body.put("GlobalParameters", getParametersDictionary(taskCopy, parameters));

        // The error handler goes to the serializer; a null result stops here before any request is
        // built or executed.
        String bodyStr = NativeDataLayerUtility.serializeToJson(body, errorCopy);
        if (bodyStr == null)
            return task;

        requestBuilder.setBody(bodyStr);
        requestBuilder.setHttpMethod(SessionHTTPMethod.POST);
        requestBuilder.setAccept("application/json");
        requestBuilder.setResponseType(SessionResponseType.JSON);
        requestBuilder.setContentType("application/json");

        requestBuilder.setRequestSuccessBlock(new RequestSuccessBlock()
        {
            public void invoke(
                    RequestBase requestBase,
                    Object response)
            {
                String outputAttributeName;
                // Mirrors the input default: without a configured output name the reply is read
                // from "Results" then "output1".
                if (StringHelper.isNullOrEmpty(taskCopy.getOutputAttributeName()))
                    outputAttributeName = "output1";
                else
                    outputAttributeName = taskCopy.getOutputAttributeName();

                // The cast to CPJSONObject matches the JSON response type set on the builder. A
                // null result means parseResult already reported an error, so the success handler
                // is skipped.
                ArrayList result = parseResult((CPJSONObject)response, outputAttributeName, outputFieldsCopy, errorCopy);
                if (result == null)
                    return;

                successCopy.invoke(result);
            }
        });

        requestBuilder.setErrorHandler(new CloudErrorBlock()
        {
            @Override
            public void invoke(CloudError e)
            {
                // The request URL and an empty third argument go with the cloud error so it is
                // converted into the data layer's error type.
                errorCopy.invoke(WebResourceMetadataProvider.getRPErrorFromCloudError(e, urlValue, ""));
            }
        });

        requestBuilder.setRetainRequest(true);

        Request request = requestBuilder.build();
        request.execute();

        return task;
    }

    /**
     * Returns an empty map for null, so the body always carries a parameter object; otherwise
     * returns the dictionary's own values map.
     */
    private static HashMap getParametersDictionary(AzureMLDataProcessingTask dataTask, NativeTypedDictionary runtimeParameters)
    {
        if (runtimeParameters == null)
            return new HashMap();

        return runtimeParameters.getValuesDictionary();
    }
    /**
     * Expects the reply shape {"Results":{"<output name>":[row, row, ...]}}. Each missing level
     * invokes the error handler with a message naming that level and returns null.
     */
    private static ArrayList parseResult(CPJSONObject json, String outputAttributeName, ArrayList<DataProcessingOutputField> outputFields, DataLayerErrorBlock errorHandler)
    {
        CPJSONObject results = json.resolveJSONForKey("Results");
        if (results == null)
        {
            errorHandler.invoke(new ReportPlusError("Results element not found"));
            return null;
        }

        ArrayList outputData = results.resolveListForKey(outputAttributeName);
        if (outputData == null)
        {
            errorHandler.invoke(new ReportPlusError(outputAttributeName + " element not found"));
            return null;
        }

        return parseResultList(outputData, outputFields, errorHandler);
    }
    /**
     * Builds one column list per output field, in outputFields order, each sized for rowCount
     * values, then fills the lists row by row. For NUMBER fields with isBoolean set, true becomes
     * 1 and false or missing becomes 0. Other NUMBER fields store NaN when the value is missing.
     * All other types store the loaded object after wrapNull. For example, fields [score NUMBER,
     * label STRING] with rows [{"score":0.8,"label":"a"},{"label":"b"}] give [[0.8, NaN],
     * ["a","b"]].
     */
    private static ArrayList parseResultList(ArrayList list, ArrayList<DataProcessingOutputField> outputFields, DataLayerErrorBlock errorHandler)
    {
        int rowCount = list.size();
        int outputFieldCount = outputFields.size();

        ArrayList resultLists = new ArrayList();
        // Per-field flags are resolved once, so the row loop does not re-read field metadata for
        // every cell.
        boolean[] numericOutput = new boolean[outputFieldCount];
        boolean[] isBoolean = new boolean[outputFieldCount];
        ArrayList<String> outputFieldNames = new ArrayList<String>();

        for (int fieldIndex = 0; fieldIndex < outputFieldCount; fieldIndex++)
        {
            DataProcessingOutputField outputField = outputFields.get(fieldIndex);
            outputFieldNames.add(outputField.getOutputColumnName());

            switch (outputField.getDataType())
            {
                case NUMBER:
                    resultLists.add(new DoubleArrayBackedList(rowCount));
                    numericOutput[fieldIndex] = true;
                    break;
                default:
                    resultLists.add(new ObjectArrayBackedList(rowCount));
                    break;
            }

            // The boolean flag is only consulted for NUMBER fields; other types store the value as
            // loaded.
            isBoolean[fieldIndex] = outputField.getIsBoolean();
        }

        for (int i = 0; i < rowCount; i++)
        {
            // Each row element is converted to a map so cells can be looked up by output column
            // name.
            HashMap row = NativeDataLayerUtility.getJsonObject(list.get(i));

            for (int fieldIndex = 0; fieldIndex < outputFieldCount; fieldIndex++)
            {
                String columnName = outputFieldNames.get(fieldIndex);

                if (numericOutput[fieldIndex])
                {
                    // The cast holds because numericOutput and the list type are set together in
                    // the first loop.
                    DoubleArrayBackedList resultList = (DoubleArrayBackedList)resultLists.get(fieldIndex);

                    double numericValue;
                    if (isBoolean[fieldIndex]) {
                        Boolean optionalBoolValue = JsonUtility.loadOptionalBool(row, columnName);
                        numericValue = NativeDataLayerUtility.isNullBool(optionalBoolValue) ? 0 : NativeDataLayerUtility.unwrapBool(optionalBoolValue) ? 1 : 0;
                    }
                    else
                    {
                        Number optionalDoubleValue = JsonUtility.loadOptionalDouble(row, columnName);

                        boolean isNull = NativeDataLayerUtility.isNullDouble(optionalDoubleValue);
                        numericValue = isNull ? Double.NaN : NativeDataLayerUtility.unwrapDouble(optionalDoubleValue);
                    }

                    resultList.add(numericValue);
                }
                else
                {
                    ObjectArrayBackedList objectList = (ObjectArrayBackedList)resultLists.get(fieldIndex);

                    Object value = JsonUtility.loadObject(row, columnName);
                    objectList.add(NativeDataLayerUtility.wrapNull(value));
                }
            }
        }

        return resultLists;
    }
}
