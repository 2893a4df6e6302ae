/*
 * Fulfils a dataset transformation by sending the request to the on-premises service rather than
 * working on tdataset. transform picks one agent request kind, sends it through
 * context.getOnPremService().sendRequest, and wraps the reply map in the result type that matches
 * the request. Success replies go through successHandler, onError is passed on unchanged, and the
 * TaskHandle from sendRequest is returned to the caller.
 */
package com.lorvotor.reportplus.datalayer;

import com.lorvotor.controls.ObjectBlock;
import com.lorvotor.reportplus.datalayer.api.GlobalFilterValuesResult;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.api.ValuesResult;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;
import com.lorvotor.reportplus.datalayer.engine.transformations.IDatasetTransformation;

import java.util.HashMap;

public class RemoteAgentDataTransformation implements IDatasetTransformation
{
    public String getTransformationName()
    {
        return "RemoteAgentDataTransformation";
    }

    public TaskHandle transform(IDataLayerContext context,
                                TabularDataServiceRequest request,
                                TransformDataset tdataset,
                                DataLayerTransformDatasetSuccessBlock onSuccess,
                                DataLayerErrorBlock onError)
    {
        // Copied into a final local so the anonymous ObjectBlock callbacks below can capture it.
        final DataLayerTransformDatasetSuccessBlock successHandler = onSuccess;


        // Branch order matters: field data requests are checked first, then a non-null global
        // filter request, and anything else is sent as widget data. A field data request that also
        // carries a global filter therefore still goes out as getFieldData.
        if (request instanceof TabularDataServiceFieldDataRequest)
        {
            WidgetDataRequest widgetRequest = ((TabularDataServiceFieldDataRequest)request).getOriginalRequest();

            // The agent receives the original widget request held inside the field data request,
            // and its reply map becomes a ValuesResult.
            return context.getOnPremService().sendRequest(context, AgentRequest.getFieldData, widgetRequest,
                new ObjectBlock()
                {
                    public void invoke(Object result)
                    {
                        successHandler.invoke(new ValuesResult(
                            (HashMap<String, Object>)result));
                    }
                }
                ,onError
            );
        }
        else if (request.getGlobalFilterDataRequest() != null)
        {
            return context.getOnPremService().sendRequest(context, AgentRequest.getGlobalFilter, request.getGlobalFilterDataRequest(),
                new ObjectBlock()
                {
                    public void invoke(Object result)
                    {
                        successHandler.invoke(new GlobalFilterValuesResult(
                            (HashMap<String, Object>)result));
                    }
                }
                , onError
            );
        }
        else
        {
            // Fallback for plain widget requests; the reply map is wrapped in a DataTableResult.
            return context.getOnPremService().sendRequest(context, AgentRequest.getDataForWidget, request.getWidgetRequest(),
                new ObjectBlock()
                {
                    public void invoke(Object resultJson)
                    {
                        successHandler.invoke(new DataTableResult((HashMap<String, Object>)resultJson));
                    }
                }
                , onError
            );
        }
    }
}
