/*
 * Gets a summarized dataset from the request's data provider instead of raw rows. It reuses the
 * selected fields and filters inherited from GetDataTransformation, adds the request's max rows
 * and the summarization spec, and passes the sorted calculated fields to the provider separately.
 * Unlike the parent, it runs no cache key generation, dataset-cache lookup or shared-load step. It
 * returns the provider's own TaskHandle, and it ignores the incoming transformDataset.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.dashboardmodel.SummarizationSpec;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataset;
import com.lorvotor.reportplus.datalayer.ITableAggregationDataProvider;
import com.lorvotor.reportplus.datalayer.ProviderDataRequest;
import com.lorvotor.reportplus.datalayer.RequestContext;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;

public class GetAggregatedDataTransformation extends GetDataTransformation {
	private SummarizationSpec _summarizationSpec;

	public SummarizationSpec setSummarizationSpec(
			SummarizationSpec value) {
		this._summarizationSpec = value;
		return value;
	}

	public SummarizationSpec getSummarizationSpec() {
		return this._summarizationSpec;
	}

	private java.util.ArrayList<Field> _selectedCalculatedFields;

	public java.util.ArrayList<Field> setSelectedCalculatedFields(
			java.util.ArrayList<Field> value) {
		this._selectedCalculatedFields = value;
		return value;
	}

	public java.util.ArrayList<Field> getSelectedCalculatedFields() {
		return this._selectedCalculatedFields;
	}

	private java.util.ArrayList<Field> _sortedCalculatedFields;

	public java.util.ArrayList<Field> setSortedCalculatedFields(
			java.util.ArrayList<Field> value) {
		this._sortedCalculatedFields = value;
		return value;
	}

	public java.util.ArrayList<Field> getSortedCalculatedFields() {
		return this._sortedCalculatedFields;
	}

	public GetAggregatedDataTransformation() {
	}

	public String getTransformationName() {
		return "GetAggregatedDataTransformation";
	}

	/**
	 * Holds the handler so the anonymous provider callback can reach it.
	 */
	class TransformClosure {
		public DataLayerTransformDatasetSuccessBlock handler;
	}

	public TaskHandle transform(IDataLayerContext context,
			TabularDataServiceRequest request,
			TransformDataset transformDataset,
			DataLayerTransformDatasetSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		final TransformClosure closure = new TransformClosure();
		closure.handler = handler;
		// The cast throws ClassCastException if the request's provider does not implement
		// ITableAggregationDataProvider, so this step fits only providers that support
		// aggregation.
		ITableAggregationDataProvider aggregationDataProvider = (ITableAggregationDataProvider) request
				.getDataProvider();

		BaseDataSourceItem dataSourceItem = request.getDataSpec()
				.getDataSourceItem();

		RequestContext requestContext = request.getRequestContext();

		ProviderDataRequest dataRequest = new ProviderDataRequest(
				requestContext, request.getWidgetId(), request.getDataSource(),
				dataSourceItem, request.getCacheSettings(),
				this.getSelectedFields(), this.getFilters(), request
						.getDataSpec().getFields(), request.getDataSpec()
						.getAdditionalTables());
		// Max rows comes straight from the request. The parent's ignore-max-rows flag and its
		// max-cells-plus-one fallback are not applied here.
		dataRequest.setMaxRows(request.getMaxRows());
		dataRequest.setSummarization(this.getSummarizationSpec());
		return aggregationDataProvider.getAggregationDataset(context,
				dataRequest, this.getSortedCalculatedFields(),
				new DataLayerObjectSuccessBlock() {
					// The provider's result must be an IDataset; it is wrapped in a new
					// TransformDataset with null as the second argument.
					public void invoke(Object datasetObject) {
						closure.handler
								.invoke(new TransformDataset(
										(IDataset) datasetObject,
										null));
					}
				}, errorHandler);
	}
}
