/*
 * Runs an ad hoc summarization request asynchronously. It validates the summarization spec, builds
 * a HierarchyDataBuilder on a clone of the data spec, and lets the builder drive the work.
 * Whenever the builder needs raw rows, it calls the supplied fetch action with a data spec. That
 * action sends an ordinary tabular request to the service and passes the table back through the
 * builder's success block. When the builder finishes or fails, the builder is released from the
 * retainer, and the caller's handler or error handler is invoked.
 */
package com.lorvotor.reportplus.datalayer.engine.adhoc;

import com.lorvotor.controls.Action__1;
import com.lorvotor.controls.Action__3;
import com.lorvotor.reportplus.dashboardmodel.TabularDataSpec;
import com.lorvotor.reportplus.datalayer.DashboardModelUtils;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataTable;
import com.lorvotor.reportplus.datalayer.TabularDataService;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer;

/**
 * Ad hoc builder. Contains reusable static functionality for Ad hoc summarization.
 */
public class AdHocBuilder
{
	/**
	 * Holds everything the anonymous callbacks need. The callbacks run after getAdHocData returns,
	 * so they read these mutable fields through the one final reference.
	 */
	static class GetAdHocDataState
	{
		public com.lorvotor.reportplus.datalayer.engine.adhoc.HierarchyDataBuilder builder;
		public AsyncObjectRetainer retainer;
		public IDataLayerContext context;
		public TabularDataService service;
		public com.lorvotor.reportplus.datalayer.TabularDataServiceRequest request;
		public com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock handler;
		public com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler;
		/**
		 * Set on each call of the fetch action, and read by the service's success block when the
		 * data arrives.
		 */
		public Action__1<IDataTable> successInn;
	}
	
	/**
	 * Returns the TaskHandle from buildData. If validation or builder setup fails, errorHandler is
	 * called synchronously first, and a fresh TaskHandle is returned.
	 */
	public static TaskHandle getAdHocData(IDataLayerContext context, com.lorvotor.reportplus.datalayer.TabularDataService service, com.lorvotor.reportplus.datalayer.TabularDataServiceRequest request, com.lorvotor.reportplus.datalayer.DataLayerDataTableSuccessBlock handler, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandler)
	{
		final GetAdHocDataState state = new GetAdHocDataState();
		state.context = context;
		state.service = service;
		state.request = request;
		state.handler = handler;
		state.errorHandler = errorHandler;
		// setup state/capture required values and resources
		com.lorvotor.reportplus.dashboardmodel.TabularDataSpec reqDataSpec = state.request.getDataSpec();
		int adhocFields = DashboardModelUtils.getAdhocFieldCount(reqDataSpec.getSummarizationSpec());
		// The hierarchy check only applies to hierarchy summarizations: with 1 ad hoc field the
		// request is rejected here, while a non-hierarchy spec passes whatever the count.
		if (DashboardModelUtils.isSummarizedWithAdHocHierarchy(reqDataSpec.getSummarizationSpec()) && adhocFields < 2)
		{
			state.errorHandler.invoke(new com.lorvotor.reportplus.datalayer.ReportPlusError("AdHocFields count should be greater or equals to 2 in order to be able to create an actual hierarchy."));
			return new TaskHandle();
		}
		// Writes the count back into the request's own summarization spec before the builder is
		// constructed from it, so the builder sees the updated value.
		reqDataSpec.getSummarizationSpec().setAdHocFields(adhocFields);
		// create an AdHoc data builder instance
		state.builder = new HierarchyDataBuilder(state.context, state.request.getRequestContext(), reqDataSpec.getSummarizationSpec(), (TabularDataSpec)reqDataSpec.clone(), 0, null);
		// On an initialization error, no retainer is created and buildData is never called.
		if (state.builder.getInitializationError() != null)
		{
			state.errorHandler.invoke(state.builder.getInitializationError());
			return new TaskHandle();
		}
		// Keeps the builder referenced while the async work is pending. Both the success block and
		// the error block release it.
		state.retainer = com.lorvotor.reportplus.datalayer.engine.util.AsyncObjectRetainer.createRetainer();
		state.retainer.retainObject(state.builder);
		// acquire the data
		return state.builder.buildData(new Action__3<TabularDataSpec, Action__1<IDataTable>, DataLayerErrorBlock>()
		{
			// Called by the builder each time it needs raw data for dataSpec. The request keeps
			// the original request's context but uses the builder's spec.
			public void invoke(com.lorvotor.reportplus.dashboardmodel.TabularDataSpec dataSpec, com.lorvotor.controls.Action__1<com.lorvotor.reportplus.datalayer.IDataTable> successInn, com.lorvotor.reportplus.datalayer.DataLayerErrorBlock errorHandlerInn)
			{
				state.successInn = successInn;
				// make a 'normal' data service request
				com.lorvotor.reportplus.datalayer.InternalAdHocTabularDataServiceRequest newRequest = new com.lorvotor.reportplus.datalayer.InternalAdHocTabularDataServiceRequest(state.request, dataSpec);
				// Counted once per raw tabular request issued.
				state.request.getRequestContext().getExecutionInfo().incrementCounterMetric("numberOfTabularRequests");
				// acquired 'normal' (non-aggregated) data set corresponding to the Ad Hoc Summarization Request
				state.service.getDataForRequest(state.context, newRequest, new com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock()
				{
					public void invoke(Object result)
					{
						// The service result is cast to IDataTable and handed to the builder's
						// success block.
						state.successInn.invoke((com.lorvotor.reportplus.datalayer.IDataTable)result);
					}
				}, errorHandlerInn);
			}
		}, new com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock()
			{ // perform aggregation using acquired data
				public void invoke()
				{
					// The builder is released before getData is read, but the state object still
					// references it, so the read is unaffected.
					state.retainer.stopRetainingObject(state.builder);
					state.handler.invoke(state.builder.getData());
				}
			},
			new com.lorvotor.reportplus.datalayer.DataLayerErrorBlock()
			{ // handle error when processing acquired data set
				public void invoke(com.lorvotor.reportplus.datalayer.ReportPlusError error)
				{
					// Errors from either the fetch or the aggregation step reach the caller here,
					// after the builder is released.
					state.retainer.stopRetainingObject(state.builder);
					state.errorHandler.invoke(error);
				}
			}, null);
	}
}
