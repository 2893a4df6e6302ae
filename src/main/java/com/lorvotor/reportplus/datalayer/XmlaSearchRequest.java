/*
 * Runs a wrapped async request block, adapting its result callback to a no-argument handler.
 */
package com.lorvotor.reportplus.datalayer;

public class XmlaSearchRequest
{

    private DataLayerAsyncRequestBlock _block;

    public XmlaSearchRequest(DataLayerAsyncRequestBlock block)
    {

        this._block = block;
    }

    public void execute(Object param, DataLayerBlock handler, DataLayerErrorBlock errorHandler)

    {
        final DataLayerBlock blockHandler = handler;
        // The success result is dropped, so the handler only learns that the call succeeded;
        // errors pass straight to errorHandler.
        this._block.invoke(param, new DataLayerObjectSuccessBlock()
        {
            public void invoke(Object result)
            {
                blockHandler.invoke();
            }
        }, errorHandler);
    }

}
