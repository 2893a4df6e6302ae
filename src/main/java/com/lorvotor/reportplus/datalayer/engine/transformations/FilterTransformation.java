/*
 * Wraps the incoming dataset in a FilteredDataset built from the selected fields and filter
 * fields, then passes the same TransformDataset to the success handler. When both lists are null
 * or empty, the dataset goes through unchanged. All work is synchronous: the handler runs before
 * transform returns, and the returned TaskHandle is a new one with no work attached.
 */
package com.lorvotor.reportplus.datalayer.engine.transformations;

import com.lorvotor.reportplus.dashboardmodel.Field;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerTransformDatasetSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.TabularDataServiceRequest;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.FilteredDataset;
import com.lorvotor.reportplus.datalayer.engine.TransformDataset;

public class FilterTransformation implements IDatasetTransformation {
	private java.util.ArrayList<Field> _selectedFields;

	/**
	 * Stores the list reference as given and returns it, so later changes the caller makes to that
	 * list are seen here.
	 */
	public java.util.ArrayList<Field> setSelectedFields(
			java.util.ArrayList<Field> value) {
		this._selectedFields = value;
		return value;
	}

	public java.util.ArrayList<Field> getSelectedFields() {
		return this._selectedFields;
	}

	private java.util.ArrayList<Field> _filters;

	public java.util.ArrayList<Field> setFilters(
			java.util.ArrayList<Field> value) {
		this._filters = value;
		return value;
	}

	public java.util.ArrayList<Field> getFilters() {
		return this._filters;
	}

	public FilterTransformation() {
	}

	public String getTransformationName() {
		return "FilterTransformation";
	}

	public TaskHandle transform(IDataLayerContext context,
			TabularDataServiceRequest request,
			TransformDataset transformDataset,
			DataLayerTransformDatasetSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// The pass-through branch needs both lists to be null or empty. For example, no selected
		// fields but one filter still takes the wrapping branch, and FilteredDataset then receives
		// a null selected-fields list.
		if ((this.getSelectedFields() == null || this.getSelectedFields()
				.size() == 0)
				&& (this.getFilters() == null || this.getFilters()
						.size() == 0)) {
			handler.invoke(transformDataset);
		} else {
			// Replaces the dataset on the caller's TransformDataset in place instead of building a
			// new TransformDataset, so the caller's object is changed.
			transformDataset.setDataset(new FilteredDataset(
					transformDataset.getDataset(), this.getSelectedFields(),
					this.getFilters()));
			handler.invoke(transformDataset);
		}

		return new TaskHandle();
	}
}
