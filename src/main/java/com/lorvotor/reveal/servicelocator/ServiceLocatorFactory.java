/*
 * Builds a service locator for one request and registers the data-layer context, the request
 * context and that context's task executor under their interface types. `create` fills the locator
 * through `initialize` before returning it, so subclasses can override `initialize` to change what
 * is registered.
 */
package com.lorvotor.reveal.servicelocator;

import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.ITaskExecutionService;
import com.lorvotor.reveal.core.IServiceLocator;
import com.lorvotor.reveal.e2adapter.IServiceLocatorFactory;

public class ServiceLocatorFactory  implements IServiceLocatorFactory {

    //region Public methods

    public IServiceLocator create(IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext) {
        ServiceLocator serviceLocator = new ServiceLocator();
        // This call runs before the return, so callers get a locator that already holds the three
        // services.
        this.initialize(serviceLocator, dataLayerContext, requestContext);
        return serviceLocator;
    }

    //endregion

    //region Protected methods

    protected void initialize(ServiceLocator serviceLocator, IDataLayerContext dataLayerContext, IDataLayerRequestContext requestContext){
        // The executor is read from the data-layer context and stored under
        // `ITaskExecutionService` as returned, with no null check here.
        serviceLocator.addService(ITaskExecutionService.class, dataLayerContext.getTaskExecutor());
        serviceLocator.addService(IDataLayerContext.class, dataLayerContext);
        serviceLocator.addService(IDataLayerRequestContext.class, requestContext);
    }

    //endregion

}
